package com.soldeno.lagudidikempot;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores a track as a ringtone, notification or alarm sound and makes it the default of that type.
 * <p>
 * The track (an asset under the playlist folder, a local file, or a remote file that is downloaded)
 * is copied into the public Ringtones, Notifications or Alarms folder and added to MediaStore as that
 * kind of sound: from Android 10 written through a new MediaStore entry, before that copied as a
 * file whose path is inserted. It is then set with {@link RingtoneManager#setActualDefaultRingtoneUri}.
 * The result is sent as a local broadcast: {@link #BROADCAST_RINGTONE_SET} or {@link #BROADCAST_ERROR}.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.soldeno.lagudidikempot.SetRingtoneService.";

    /* start extras */
    /** (AudioItem) the track to store */
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** (String) the playlist folder holding asset tracks; null or empty for the assets' root */
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** (int) RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /* broadcasts */
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        if (item == null || TextUtils.isEmpty(item.uri)) {
            broadcast(BROADCAST_ERROR);
            return;
        }

        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // The source is opened first, so a missing track adds nothing to MediaStore.
            if (item.isUrl()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                final int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + item.uri);
                }
                in = connection.getInputStream();
            } else if (item.isAsset()) {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            } else {
                in = new FileInputStream(item.uri);
            }

            final Uri uri = store(in, item, type);
            if (uri == null) {
                broadcast(BROADCAST_ERROR);
                return;
            }
            // Throws SecurityException when the app may not write system settings.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            broadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // IllegalArgumentException: MediaStore refusing the values
            broadcast(BROADCAST_ERROR);
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the track into the public folder for the type, named after the item's file name, and
     * adds it to MediaStore as that kind of sound, replacing an earlier entry for the same file.
     *
     * @return the new entry's content uri, or null when MediaStore did not add it
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        final String directoryType = getDirectoryType(type);
        // A URL's query or fragment is not part of the file name.
        final String name = AudioItem.getFileName(item.isUrl() ? Uri.parse(item.uri).getPath() : item.uri);
        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore creates the file in the public folder (RELATIVE_PATH) and
            // the track is written through the new entry; DATA is MediaStore's to set.
            final Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            final String relativePath = directoryType + "/";
            final Cursor cursor = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[] {name, relativePath}, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                    }
                } finally {
                    cursor.close();
                }
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                return null;
            }
            try {
                final OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                copy(in, out);
            } catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }

        final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(directory.getPath());
        }
        final File file = new File(directory, name);
        copy(in, new FileOutputStream(file));
        final String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        final Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return resolver.insert(collection, values);
    }

    /** Copies the stream into out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /** The audio MIME type for the file's extension, "audio/*" when it is unknown. */
    private static String getMimeType(String fileName) {
        final int dot = fileName.lastIndexOf('.');
        final String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        return mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/*";
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcast(String action) {
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
