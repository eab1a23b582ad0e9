/*
 * Runs file downloads as a started service. Start intents are queued on a single-thread executor,
 * so downloads run one at a time in arrival order. Cancel intents are recorded at once, from the
 * main thread, in a map of uri to cancel time, which the worker checks before starting and between
 * reads. Each state change goes out as a local broadcast built from the request's own extras.
 * activeDownloads is touched only on the main thread and stops the service when the last queued
 * download ends.
 */
package com.lanlevan.podcast;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file per start request, one after another, into a ".part" file beside TO_PATH
 * that is renamed to TO_PATH when complete. Results go out as local broadcasts that carry all of
 * the request's extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to
 * AudioCacheService with them. The action CANCEL stops a download of FROM_URI that was requested
 * before the cancel's TIMESTAMP.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.lanlevan.podcast.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.lanlevan.podcast.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lanlevan.podcast.extra.";
    /** Progress broadcasts are at least this far apart, apart from the last one. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Concurrent because onStartCommand writes it on the main thread while the executor thread
     * reads it. Entries are never removed, so a cancel keeps applying to any later request for the
     * same uri whose TIMESTAMP is not newer.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler();
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;
    /** Downloads queued or running; the service stops when it falls to zero. */
    private int activeDownloads;

    /**
     * Package-visible helper, e.g. /x/a.mp3 gives /x/a.mp3.part.
     */
    static String getPartialPath(String toPath) {
        return toPath + ".part";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequests.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            // With no download queued, nothing would check this cancel, so the service stops right
            // away.
            if (activeDownloads == 0) {
                stopSelf();
            }
        } else {
            activeDownloads++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Decremented on the main thread, the same thread that increments it
                            // in onStartCommand, so the count needs no lock.
                            if (--activeDownloads == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // resume the downloads.
        return START_NOT_STICKY;
    }

    private Intent result(Intent request, String name) {
        Intent local = new Intent(BROADCAST + name);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match a result to its request by the same
        // FROM_URI, TO_PATH and other keys.
        local.putExtras(request);
        return local;
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelRequests.get(fromUri);
        // The >= means a cancel stamped in the same millisecond as the request still cancels it:
        // with a request at 1000, a cancel at 1000 cancels and one at 999 does not.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its uri cancels it.
        long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, requestTime)) {
            broadcastManager.sendBroadcast(result(request, "CANCELLED"));
            return;
        }
        // Without OVERWRITE a file already at TO_PATH is kept and counts as downloaded.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && new File(toPath).exists()) {
            broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(result(request, "DOWNLOADING"));

        File partial = new File(getPartialPath(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code other than 200, such as a redirect that was not followed or a 404, is
            // reported as ERROR through the catch below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // A server that answers with a page, such as a login or error page, sends no audio.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String mime : unacceptable) {
                    // Prefix match against the lowercased header, so an entry text/html also
                    // matches "text/html; charset=utf-8"; the listed types must themselves be
                    // lowercase to match.
                    if (contentType.toLowerCase(Locale.US).startsWith(mime)) {
                        throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                    }
                }
            }
            // A missing length (-1) becomes 0, so receivers get TOTAL_BYTES 0 when the size is
            // unknown.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            partial.getParentFile().mkdirs();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (isCancelled(fromUri, requestTime)) {
                        out.close();
                        partial.delete();
                        broadcastManager.sendBroadcast(result(request, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Sends the final count even if the last tick was within the interval, so receivers
            // always see the full byte count.
            broadcastProgress(request, progressBytes, totalBytes);
            File file = new File(toPath);
            // The old file is deleted before the rename, so if the rename then fails, nothing is
            // left at TO_PATH and the catch deletes the .part as well.
            file.delete();
            if (!partial.renameTo(file)) {
                throw new IOException("Cannot move the download to " + toPath);
            }
            broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
        } catch (IOException error) {
            // Any failure, including a bad status, an unacceptable content type, a timeout or a
            // failed rename, leaves no .part file behind.
            partial.delete();
            Intent local = result(request, "ERROR");
            // Falls back to toString for exceptions without a message, so ERROR_MESSAGE is never
            // null.
            local.putExtra(EXTRA + "ERROR_MESSAGE", error.getMessage() != null ? error.getMessage() : error.toString());
            broadcastManager.sendBroadcast(local);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent local = result(request, "PROGRESS");
        local.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        local.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(local);
    }
}
