/*
 * doInBackground builds the status-page URL from urls[0], fetches and parses it, and on any
 * failure sets error and returns null. onPostExecute turns that null into an onError call followed
 * by onResult with ShoutcastInfo.empty(). The url and error fields carry state from doInBackground
 * to onPostExecute.
 */
package com.lanlevan.podcast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from its Shoutcast server's v1 status page, /7.html on
 * the stream's host and port, whose body is
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 * The listener always gets a result on the UI thread, {@link ShoutcastInfo#empty()} when there is
 * none, so the page can close its progress dialog; a failure is reported first with the stream's
 * url and one of the error codes, so the page can stop asking a server that has no status page.
 */
public class StreamInfoTask extends MetadataTask<String, ShoutcastInfo> {

    /** The server answered, but not with a Shoutcast status line. */
    static final int ERROR_NOT_SHOUTCAST = -1;
    /** The server could not be reached or the connection broke; it may work another time. */
    static final int ERROR_NETWORK = -2;
    /** The server answered the status page with an HTTP error. */
    static final int ERROR_HTTP = -3;

    public interface ResultListener {
        void onResult(ShoutcastInfo shoutcastInfo);

        void onError(String url, int code);
    }

    /**
     * Milliseconds, used for both connect and read. A server that stalls longer than 15 s throws a
     * timeout, an IOException, and is reported as ERROR_NETWORK.
     */
    private static final int TIMEOUT = 15000;

    private final ResultListener listener;
    private String url;
    /**
     * Set only on a null result; it stays 0 when parsing succeeds.
     */
    private int error;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            // A malformed url throws MalformedURLException, an IOException, so it is reported as
            // ERROR_NETWORK.
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // A Shoutcast v1 server sends the stream itself, not the status page, to clients
            // that do not say they are a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                // getResponseCode sends the request. Any non-200 answer, 404 included, is
                // ERROR_HTTP, while a failure to connect throws and lands in ERROR_NETWORK.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                ShoutcastInfo info = parse(read(connection.getInputStream()));
                if (info == null) {
                    error = ERROR_NOT_SHOUTCAST;
                }
                return info;
            } finally {
                // disconnect runs on every exit from the block, including the early null return.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo == null) {
            // The listener gets the url and code first, and the page still receives a non-null
            // result afterwards.
            listener.onError(url, error);
            shoutcastInfo = ShoutcastInfo.empty();
        }
        listener.onResult(shoutcastInfo);
    }

    /** The status line's seven values, or null when the page is not one. */
    private static ShoutcastInfo parse(String html) {
        // Tags are stripped first, then the text is split into at most seven parts, so commas in
        // the song title stay in the last part. For example, <body>12,1,40,100,9,128,Artist -
        // Song, Live</body> gives bitrate 128 and title "Artist - Song, Live".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means fewer than seven parts, so the page is not a status line.
        if (values.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            // A non-integer among the first six values also marks the page as not Shoutcast.
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error,
            // and non-ASCII title bytes come through as Latin-1 characters.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
