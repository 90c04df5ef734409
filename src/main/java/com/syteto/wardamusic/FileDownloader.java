/*
 * Each request's FROM_URI is copied over HTTP into TO_PATH on the IntentService worker thread, in
 * queue order. Every intent passes through onStartCommand on the main thread first, so a CANCEL is
 * acted on at once: it adds the URI to the shared cancelled set and drops the live connection. The
 * worker checks that set before, during and after the copy. Each outcome, whether DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, goes out through broadcast with the request's
 * identifying extras.
 */
package com.syteto.wardamusic;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one download at a time, and reports each step as a local
 * broadcast. A download that fails or is cancelled leaves no file behind.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, so a caller must put FROM_URI as EXTRA + "FROM_URI" for the
     * service to find it.
     */
    private static final String EXTRA = "com.syteto.wardamusic.extra.";
    /**
     * Each event's action is this prefix plus its name, so a finished download is sent as the
     * prefix followed by DOWNLOADED.
     */
    private static final String BROADCAST = "com.syteto.wardamusic.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.syteto.wardamusic.FileDownloader.action.CANCEL";

    /**
     * URIs whose cancel has arrived but has not yet been consumed. The main thread writes it and
     * the worker reads it, which is why it is a concurrent set. An entry is removed when a queued
     * request for that URI is reached or when its download ends in an IOException.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Both fields are volatile so that the main thread's cancel sees the URI and connection the
     * worker is using. Both are null between downloads.
     */
    private volatile String currentUri;
    private volatile HttpURLConnection currentConnection;

    public FileDownloader() {
        // The name is given to the worker thread.
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, on the main thread, as the queue would only reach it after the
     * running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without FROM_URI is ignored here, but it is still queued like any other intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
                HttpURLConnection connection = currentConnection;
                // Disconnecting ends the transfer of the running download early. A cancel for a
                // URI that is only queued just stays in the set until onHandleIntent reaches it.
                if (uri.equals(currentUri) && (connection != null)) {
                    connection.disconnect();
                }
            }
        }
        // The cancel intent still enters the queue; onHandleIntent drops it when it is reached.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A cancel that arrived while this request waited is consumed here, so a later request for
        // the same URI downloads normally.
        if (cancelled.remove(uri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File file = new File(path);
        // An existing file counts as done unless OVERWRITE is set, so DOWNLOADED is sent without
        // any network use.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastDownloaded(intent);
            return;
        }
        // Set before the connection opens, so a cancel arriving now still lands in the set and
        // stops the copy loop.
        currentUri = uri;
        try {
            download(intent, uri, file);
        } catch (IOException e) {
            // Removes any partial file, so no truncated track remains at TO_PATH.
            file.delete();
            // Any IOException for a cancelled URI, including the one a disconnect causes, is
            // reported as CANCELLED rather than ERROR.
            if (cancelled.remove(uri)) {
                broadcast("CANCELLED", intent, null);
            } else {
                Intent error = new Intent();
                // getMessage can be null, so the exception's string form is sent instead.
                error.putExtra(EXTRA + "ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
                broadcast("ERROR", intent, error);
            }
        } finally {
            // Cleared whatever the outcome, so a cancel that arrives between downloads only marks
            // the set.
            currentUri = null;
            currentConnection = null;
        }
    }

    private void download(Intent intent, String uri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        currentConnection = connection;
        // 15 s are allowed to connect and 30 s between reads. A timeout throws an IOException and
        // ends as ERROR, or as CANCELLED.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            int code = connection.getResponseCode();
            // Any status of 400 or above fails the download before any file is opened.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without parameters and in lower case, so "Text/HTML;
            // charset=utf-8" is checked as "text/html". Entries in the list must be lower case to
            // match.
            if ((contentType != null) && (refused != null) &&
                    refused.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Refused content type " + contentType + " for " + uri);
            }
            // Sent only once the response has been accepted, before the first byte is written.
            broadcast("DOWNLOADING", intent, null);
            // -1 when the server sends no length, and progress reports then carry -1 as the total
            // until the last one.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            // Creates any missing folders on the way to TO_PATH.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // Checked once per buffer, so a cancel ends the copy within one 16 KB read
                    // even while the connection keeps delivering data.
                    if (cancelled.contains(uri)) {
                        throw new IOException("Cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Limits PROGRESS to one every 250 ms. lastReport starts at 0, so the first
                    // chunk always reports.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        reportProgress(intent, done, total);
                    }
                }
            }
            // A cancel that arrived after the last read still discards the finished file.
            if (cancelled.contains(uri)) {
                throw new IOException("Cancelled");
            }
            // With an unknown or zero length, the total becomes the byte count. For example,
            // 1048576 bytes are reported as 1048576 of 1048576, so listeners see the download as
            // complete.
            reportProgress(intent, done, (total > 0) ? total : done);
        } finally {
            // The connection is released on success and on failure alike.
            connection.disconnect();
        }
        // Placed outside the try, so DOWNLOADED follows only a complete copy that was not
        // cancelled.
        broadcastDownloaded(intent);
    }

    private void broadcastDownloaded(Intent request) {
        Intent downloaded = new Intent();
        // AUTOPLAY and AUTOPLAY_INTENT are copied from the request so the receiver can start
        // playback. Both DOWNLOADED paths send them: the existing file and the finished download.
        downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        broadcast("DOWNLOADED", request, downloaded);
    }

    private void reportProgress(Intent intent, long done, long total) {
        Intent progress = new Intent();
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcast("PROGRESS", intent, progress);
    }

    /**
     * Sends BROADCAST + name with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, and
     * the extras of the given intent.
     */
    private void broadcast(String name, Intent request, Intent extras) {
        // The extras intent itself becomes the broadcast, with the action and identifying extras
        // added to it.
        Intent broadcast = (extras != null) ? extras : new Intent();
        broadcast.setAction(BROADCAST + name);
        // Receivers' filters must list CATEGORY_DEFAULT too, because a filter matches only when it
        // holds every category of the intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // Local broadcasts stay inside the app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
