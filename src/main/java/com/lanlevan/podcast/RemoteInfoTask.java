/*
 * Only urls[0] is used. doInBackground opens it, hands the body stream and content length to
 * readTags, and closes the stream on every exit; onPostExecute passes the result to the callback.
 * A failure to open or read yields a TrackInfo built from four nulls rather than a null result.
 */
package com.lanlevan.podcast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of an audio file at a URL, from the bytes the server sends, and hands them to
 * the callback on the UI thread.
 */
public class RemoteInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            URLConnection connection = new URL(urls[0]).openConnection();
            InputStream in = connection.getInputStream();
            try {
                // getContentLengthLong is -1 when the server sends no length, so readTags must
                // cope with an unknown size.
                return readTags(in, connection.getContentLengthLong());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An unreachable file still ends the lookup, with no tags.
            e.printStackTrace();
            return new TrackInfo(null, null, null, null);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
