/*
 * Takes an AudioItem, an asset folder and a RingtoneManager type from the intent, copies the track
 * into the public directory for that type, records it in MediaStore and makes the resulting
 * content URI the default sound of the type. IntentService runs each request on its worker thread,
 * one at a time. The outcome goes back as a local broadcast: ACTION_RINGTONE_SET on success,
 * ACTION_ERROR otherwise.
 */
package com.britero.ProverbiosArabes;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared folder
 * of that type, registers it in MediaStore and sets it as the default of the type.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.britero.ProverbiosArabes.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /**
     * The asset folder that an asset track's uri is relative to; it may be absent.
     */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives -1, which getTypeFolder rejects.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // Starts as the error action, so any failure below ends in the error broadcast.
        String action = ACTION_ERROR;
        try {
            // Arguments are evaluated left to right, so the type is checked and its folder created
            // before any copying; a missing item throws NullPointerException, which the catch
            // below takes as a RuntimeException.
            File file = copyTrack(item, folder, getTypeFolder(type));
            // Writing the system default needs the permission to write system settings; a
            // SecurityException is a RuntimeException and ends in ACTION_ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not set the sound of type " + type, e);
        }
        // Sent in every case and with no extras, so a receiver learns only success or failure.
        Intent result = new Intent(action);
        // Because of this category, a receiver's IntentFilter must also list CATEGORY_DEFAULT to
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static File getTypeFolder(int type) throws IOException {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // The shared directory of the type on external storage, e.g. the ringtones folder for
        // TYPE_RINGTONE.
        File dir = Environment.getExternalStoragePublicDirectory(name);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    /** Copies an asset track from folder/uri, any other from its URL, into dir under its file name. */
    private File copyTrack(AudioItem item, String folder, File dir) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        String name;
        if (item.isAsset()) {
            // The copy is named after the asset's last path component, and the asset is opened
            // under folder when one is given; e.g. folder x and uri a/b.mp3 open x/a/b.mp3 and
            // name the file b.mp3.
            name = new File(item.uri).getName();
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            // The URL's last path segment, which is null for a URL with no path.
            name = Uri.parse(item.uri).getLastPathSegment();
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200 fails before reading, e.g. a 404.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        // A missing name cannot form a file path, so the open stream is closed before failing.
        if (name == null || name.length() == 0) {
            in.close();
            throw new IOException("No file name in " + item.uri);
        }
        // A file of the same name already in the folder is overwritten.
        File file = new File(dir, name);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The source is closed and the connection dropped even when the copy fails; a partly
            // written file stays in place.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /** The MediaStore row of the file, updated when one exists for its path, else inserted. */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag of the requested type is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // -1 marks that no row was found.
        long id = -1;
        // Looked up by absolute path, so setting the same file again updates its row rather than
        // adding a duplicate.
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (id != -1) {
            resolver.update(table, values, MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)});
            return ContentUris.withAppendedId(table, id);
        }
        // insert returns null when the provider declines, which becomes an IOException so the
        // caller broadcasts an error.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }
}
