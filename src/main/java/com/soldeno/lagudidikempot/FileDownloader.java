package com.soldeno.lagudidikempot;

import android.app.IntentService;
import android.content.Intent;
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the service's worker thread.
 * The file is written to TO_PATH + ".part" and renamed to TO_PATH once whole. Every step is
 * broadcast locally as "com.soldeno.lagudidikempot.FileDownloader.broadcast." DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; 0 when the server gives no length), DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE), each with the request's FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 * <p>
 * ACTION_CANCEL with FROM_URI stops the running download of that uri, or skips it when it is
 * still queued; either way it ends in CANCELLED and leaves no partial file.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.soldeno.lagudidikempot.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.soldeno.lagudidikempot.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.soldeno.lagudidikempot.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.soldeno.lagudidikempot.extra.TO_PATH";

    /** At most one PROGRESS broadcast in this many milliseconds. */
    private static final long PROGRESS_INTERVAL = 250;

    // Guarded by this: the uris started and not yet finished, those of them to cancel, and the
    // download running now.
    private final Set<String> queuedUris = new HashSet<String>();
    private final Set<String> cancelledUris = new HashSet<String>();
    private String currentUri;
    private HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(fromUri);
            } else {
                synchronized (this) {
                    queuedUris.add(fromUri);
                }
            }
        }
        // The cancel goes to the worker as well, where it does nothing, so that the service
        // stops only after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(String fromUri) {
        final HttpURLConnection running;
        synchronized (this) {
            if (fromUri == null || !queuedUris.contains(fromUri)) {
                return;
            }
            cancelledUris.add(fromUri);
            running = fromUri.equals(currentUri) ? connection : null;
        }
        if (running != null) {
            // Closing the connection ends a read that waits on the server. It is closed off the
            // main thread, as closing a secure connection writes to the network.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    running.disconnect();
                }
            }).start();
        }
    }

    private synchronized boolean isCancelled(String fromUri) {
        return cancelledUris.contains(fromUri);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        try {
            download(intent, fromUri);
        } finally {
            synchronized (this) {
                queuedUris.remove(fromUri);
                cancelledUris.remove(fromUri);
                currentUri = null;
                connection = null;
            }
        }
    }

    private void download(Intent request, String fromUri) {
        synchronized (this) {
            if (cancelledUris.contains(fromUri)) {
                send(result("CANCELLED", request));
                return;
            }
            currentUri = fromUri;
        }

        String toPath = request.getStringExtra(EXTRA_TO_PATH);

        send(result("DOWNLOADING", request));

        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            synchronized (this) {
                connection = conn;
                // A cancel that came before the connection was known could not close it.
                if (cancelledUris.contains(fromUri)) {
                    send(result("CANCELLED", request));
                    return;
                }
            }
            String accept = request.getStringExtra("com.soldeno.lagudidikempot.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                conn.setRequestProperty("Accept", accept);
            }

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(request, getString(R.string.cache_download_http_error, code, fromUri));
                return;
            }

            String contentType = conn.getContentType();
            if (contentType != null) {
                String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.soldeno.lagudidikempot.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    sendError(request, getString(R.string.cache_download_refused_type, mimeType, fromUri));
                    return;
                }
            }

            long total = 0;
            String length = conn.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException exc) {
                }
            }

            in = conn.getInputStream();
            out = new FileOutputStream(part);

            byte[] buffer = new byte[8192];
            long done = 0;
            long lastProgress = 0;
            int count;
            while (!isCancelled(fromUri) && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.elapsedRealtime();
                if (now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    sendProgress(request, done, total);
                }
            }
            out.close();
            out = null;

            if (isCancelled(fromUri)) {
                part.delete();
                send(result("CANCELLED", request));
                return;
            }
            sendProgress(request, done, total);

            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                sendError(request, getString(R.string.cache_download_failed, toPath));
                return;
            }
            send(result("DOWNLOADED", request));
        } catch (IOException exc) {
            closeQuietly(out);
            out = null;
            part.delete();
            if (isCancelled(fromUri)) {
                send(result("CANCELLED", request));
            } else {
                String message = exc.getMessage() != null ? exc.getMessage() : exc.toString();
                sendError(request, getString(R.string.cache_download_failed, message));
            }
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exc) {
            }
        }
    }

    /**
     * A broadcast of that name with the request's extras passed back.
     */
    private static Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = result("PROGRESS", request);
        intent.putExtra("com.soldeno.lagudidikempot.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.soldeno.lagudidikempot.extra.TOTAL_BYTES", total);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = result("ERROR", request);
        intent.putExtra("com.soldeno.lagudidikempot.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
