package com.solvovel.weymouthNT;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the listener counts of a Shoutcast (v1) live stream: execute(streamUrl). The server's status page, 7.html
 * next to the stream (http://host:port/7.html for http://host:port/), holds one line
 * "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE" in its body.
 */
public class Downloader extends TrackInfoTask<String, ListenerStats> {

    private static final String TAG = "Downloader";

    public interface Listener {
        /**
         * @param stats the page's counts, or null when the page could not be fetched or read
         */
        void onDownloaded(ListenerStats stats);
    }

    private final Listener listener;

    public Downloader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL page = new URL(new URL(urls[0]), "7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A Shoutcast server sends the status page only to a browser; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, page + ": HTTP " + connection.getResponseCode());
                return null;
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a malformed page (too few fields, a count that is not a number)
            Log.w(TAG, "Cannot read the status page of " + urls[0], e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        listener.onDownloaded(stats);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    private static ListenerStats parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>") + "<body>".length();
        int end = lower.indexOf("</body>", start);
        // the song title is last and may itself hold commas
        String[] fields = html.substring(start, end).split(",", 7);
        return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
    }
}
