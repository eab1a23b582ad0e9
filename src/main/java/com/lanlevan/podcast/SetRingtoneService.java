/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and sound type from the intent extras. saveSound copies the audio into a shared
 * sound folder and adds it to the MediaStore, and setActualDefaultRingtoneUri makes it the default
 * for that type. Any IOException or RuntimeException along the way becomes the ERROR broadcast, so
 * exactly one broadcast goes out per intent.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound. The pages have already
 * refused live streams and checked storage and permissions; this copies the track into the shared
 * folder for its sound type, registers the copy with the MediaStore and makes it the default. The
 * result goes back to the page's SetRingtoneReceiver as a local RINGTONE_SET or ERROR broadcast.
 * The work runs on the IntentService's own thread, since a remote track is downloaded first.
 */
public class SetRingtoneService extends IntentService {
    /** The cache file every page switches AudioCacheService to; its map tells if a copy is cached. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no item extra, saveSound fails with a NullPointerException, which the catch below
        // reports as ERROR.
        AudioItem item = intent.getParcelableExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM");
        // The playlist folder that asset tracks are addressed under, as the pages open them.
        String folder = intent.getStringExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE; saveSound treats any value other than
        // NOTIFICATION or ALARM the same way for the folder.
        int ringtoneType = intent.getIntExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String action;
        try {
            Uri soundUri = saveSound(item, folder, ringtoneType);
            // Reached only when saveSound returned a row uri. A SecurityException thrown here is a
            // RuntimeException, so it also ends as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            action = "com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.lanlevan.podcast.SetRingtoneService.ERROR";
        }

        Intent result = new Intent(action);
        // With this category, a receiver's IntentFilter must list CATEGORY_DEFAULT as well as the
        // action to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into Ringtones, Notifications or Alarms, under the last segment of its uri,
     * and registers the copy with the MediaStore as a sound of its type only. An asset is read from
     * the app, a track the cache service holds is read from its cached file, and anything else is
     * downloaded from its uri.
     */
    private Uri saveSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directoryType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The name drops any query string, so two tracks whose uris differ only after "?" map to
        // the same file.
        String fileName = getFileName(item.uri);

        InputStream in;
        // A null cache sends every track that is not an asset to the download branch.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        // Sources are checked in order: assets first, then a cached copy, then the network.
        // Whichever one opens the stream, the finally below closes it; if opening throws, nothing
        // is left to close.
        if (item.isAsset()) {
            // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the
            // uri as is.
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (cache != null && cache.hasCachedFile(item.uri)) {
            in = new FileInputStream(cache.getFilePath(item.uri));
        } else {
            in = new URL(item.uri).openStream();
        }
        // From here every exit, including the thrown IOException, closes in; copy closes only the
        // output side.
        try {
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            // With a null or empty item title, the row takes the file name as its title.
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : fileName);
            // guessContentTypeFromName returns null for an unknown extension, and the MIME_TYPE
            // column then gets null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
            // Exactly one of the three flags is true for the three known types. Any other type
            // sets all three false, though the file still lands in Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            // The copy is marked as not music, whatever the type.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            if (Build.VERSION.SDK_INT >= 29) {
                // Since Android 10 the MediaStore makes the file in the shared folder, and the
                // app writes it through the MediaStore.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // RELATIVE_PATH is the bare folder name, for example Ringtones, so the copy goes
                // to that top-level shared folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
            } else {
                // Before Android 10 the file is written directly, so the data is fully copied
                // before its row exists.
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                // If the folder cannot be made, FileOutputStream below throws
                // FileNotFoundException, an IOException, and the request ends as ERROR.
                directory.mkdirs();
                file = new File(directory, fileName);
                // A file of the same name is overwritten from the start.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The MediaStore keeps one row per file, so a row left by an earlier copy goes.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
            }
            // On Android 10 and up this insert creates the still-empty file that the data is
            // copied into next.
            Uri soundUri = resolver.insert(contentUri, values);
            // A null uri aborts with an IOException, so the caller sends ERROR.
            if (soundUri == null) {
                throw new IOException("The MediaStore refused " + fileName);
            }
            // file is null only on the Android 10+ branch, where nothing has been copied yet.
            if (file == null) {
                copy(in, resolver.openOutputStream(soundUri));
            }
            return soundUri;
        } finally {
            in.close();
        }
    }

    /**
     * Copies in to its end in 8 KiB chunks and always closes out, but leaves in open for the
     * caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /** "http://host/files/a.mp3?x=1" gives "a.mp3". */
    private static String getFileName(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // With no slash, lastIndexOf gives -1 and the whole string is kept; a uri ending in "/"
        // gives an empty name.
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
