/*
 * Runs each download request on the IntentService's single worker thread in arrival order, while
 * onStartCommand, on the main thread, records a cancel time for a url in cancelTimes before the
 * CANCEL intent joins the queue. That shared map is how a cancel reaches a request that is queued
 * behind others or already copying bytes. onHandleIntent checks it once before connecting and
 * again after every chunk read. Every result goes out as a local broadcast built by send or
 * sendProgress, with the request's extras copied in so that receivers can tell which download it
 * concerns.
 */
package com.solvovel.weymouthNT;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other on the service's worker thread. It sends
 * ACCEPT_HEADER, refuses a response whose type is in UNACCEPTABLE_MIME_TYPES, keeps an existing TO_PATH unless
 * OVERWRITE, and writes through TO_PATH + ".part" so that only a complete file ever stands at TO_PATH.
 * action.CANCEL (FROM_URI, TIMESTAMP) is taken on the main thread and cancels every request for that url made up to
 * that time, running or queued. Each broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the
 * request's extras.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.solvovel.weymouthNT.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR";

    /** url to the time of its last CANCEL */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A CANCEL without TIMESTAMP takes the current time, so it covers every request for that
        // url stamped up to now.
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        // The CANCEL intent is queued as well, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp)
    {
        Long cancelTime = cancelTimes.get(url);
        // A request stamped 1000 is cancelled by a CANCEL at 1500, but a request stamped 2000 is
        // not. A request with no TIMESTAMP counts as 0, so any recorded cancel for its url stops
        // it.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void send(String action, Intent request, String errorMessage)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras carries FROM_URI, TO_PATH and the rest back to the
        // receivers.
        broadcast.putExtras(request);
        if (errorMessage != null)
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendProgress(Intent request, long bytes, long totalBytes)
    {
        Intent broadcast = new Intent(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        broadcast.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
        broadcast.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (ACTION_CANCEL.equals(request.getAction()))
            return;
        String url = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long timestamp = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if (isCancelled(url, timestamp)) {
            send(BROADCAST_CANCELLED, request, null);
            return;
        }
        // An existing file is reported as DOWNLOADED without any network access.
        if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send(BROADCAST_DOWNLOADED, request, null);
            return;
        }
        send(BROADCAST_DOWNLOADING, request, null);
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                send(BROADCAST_ERROR, request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (unacceptable != null)) {
                // Strips parameters and case, so "Audio/MPEG; charset=x" becomes "audio/mpeg".
                // Entries in the list match only when written in lower case.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    send(BROADCAST_ERROR, request, getString(R.string.download_error_content_type, mimeType));
                    return;
                }
            }
            // An unknown length (-1) is sent as a total of 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long bytes = 0;
            boolean cancelled = false;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // Progress goes out as 0 at the start, then at most once every 500 ms, then once
                // more with the final count after the loop.
                long lastProgress = SystemClock.elapsedRealtime();
                sendProgress(request, 0, total);
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, so the chunk just read is dropped when the cancel
                    // arrives.
                    if (isCancelled(url, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (SystemClock.elapsedRealtime() - lastProgress >= 500) {
                        sendProgress(request, bytes, total);
                        lastProgress = SystemClock.elapsedRealtime();
                    }
                }
            }
            // The partial file is deleted only here, after try-with-resources has closed both
            // streams.
            if (cancelled) {
                part.delete();
                send(BROADCAST_CANCELLED, request, null);
                return;
            }
            sendProgress(request, bytes, total);
            // Removing the old file first means the rename never has to replace an existing file;
            // this runs only when OVERWRITE allowed the download to go ahead.
            target.delete();
            if (!part.renameTo(target))
                throw new IOException(getString(R.string.download_error_write, target.getPath()));
            send(BROADCAST_DOWNLOADED, request, null);
        } catch (IOException e) {
            part.delete();
            send(BROADCAST_ERROR, request, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
