/*
 * Sets a track of the Audio458334 screen as ringtone, notification or alarm through its row's
 * context menu, then checks each effect. Those effects are the started intent the host delivers,
 * the copy in the public sounds folder, its row in MediaTable, the default sound in
 * RingtoneManager and the local broadcast reporting the result. MediaTable is an in-memory SQLite
 * table registered under MediaStore.AUTHORITY, so the app's content resolver calls reach it. A
 * local HttpServer serves the remote case. Live streams and refused permissions must start nothing
 * and broadcast nothing.
 */
package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Set as ringtone, notification sound or alarm from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /** Test stand-in for the device's media provider: one SQLite table behind MediaStore.Audio.Media. */
    public static class MediaTable extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, empty for each new provider.
            db = SQLiteDatabase.create(null);
            // The column names match the MediaStore.Audio.Media constants used by the app and by
            // the test, such as _data for DATA and is_alarm for IS_ALARM.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI ending in a number, such as one that insert returns, selects that row by _id
            // and replaces the caller's selection. Any other URI queries the whole table with the
            // caller's own arguments.
            if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                selection = "_id=?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI, so the first insert gives the table URI
            // followed by /1.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The URI is ignored; only the selection picks the rows.
            return db.update("audio", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes nothing, so every inserted row stays for the count checked at the end of the
            // first test.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private final ServiceHost host = new ServiceHost();
    /**
     * The actions of the result broadcasts, in the order they arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        // Reports external storage as mounted before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaTable.class, MediaStore.AUTHORITY);
        // Adding the default category still matches broadcasts that have no categories, and also
        // lets through broadcasts that carry it.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the instance the host just reset, so the receiver hears only this test's
        // broadcasts.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.shutdown();
        if (server != null) {
            server.stop(0);
        }
    }

    private Audio458334 launch() {
        // Granted up front so that a menu choice goes straight to the service; the last test
        // denies it to see the refusal.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (Audio458334) StartScreen.launch(host, "Audio458334");
    }

    @Test
    public void eachTypeMakesTheTrackItsDefaultSound() throws Exception {
        Audio458334 activity = launch();
        AudioItem track = TrackInfoTest.track(activity, 0);
        byte[] bytes;
        try (InputStream in = activity.getAssets().open("Audio458334/playlist_3/" + track.uri)) {
            // available() sizes the buffer, and the assert checks that one read filled it.
            bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
        }
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        // Ringtone, notification, alarm (RingtoneManager types 1, 2, 4), then ringtone again.
        for (int n = 0; n < 4; n++) {
            // i runs 0, 1, 2, 0, so the fourth pass sets the ringtone from the same file again.
            int i = n % 3;
            TrackInfoTest.choose(activity, 0, entries[i]);
            // Exactly one started intent is delivered per choice.
            assertEquals(1, host.deliver());
            // 1 << i turns i into the RingtoneManager type bit used to look up the default.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, 1 << i);
            try (Cursor row = activity.getContentResolver().query(sound, new String[]{MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // The copy keeps the asset's file name inside the public folder for the chosen
                // type.
                File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), track.uri);
                assertEquals(file.getAbsolutePath(), row.getString(0));
                assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
                assertEquals(track.title, row.getString(1));
                // Column 2 is the flag for the chosen type, which must be set to 1.
                assertEquals(1, row.getInt(2));
            }
        }
        // The second time the same file keeps its one MediaStore row.
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Three different paths made three rows; the fourth choice found the ringtone row
            // again.
            assertEquals(3, rows.getCount());
        }
        assertEquals(Collections.nCopies(4, SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
    }

    @Test
    public void remoteTrackIsDownloadedOrTheServiceReportsAnError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/sonido.mp3");
            // Only /sonido.mp3 answers, with 200 and the 4-byte body. Any other path gets 404, and
            // the -1 length means no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? new byte[]{1, 2, 3, 4} : new byte[0]);
            }
        });
        server.start();
        Audio458334 activity = launch();
        AudioItem track = TrackInfoTest.track(activity, 1);
        // The item is changed in place, so the menu choice below sees a remote track on the local
        // server.
        track.type = AudioItem.TrackType.REMOTE;
        track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/sonido.mp3";
        TrackInfoTest.choose(activity, 1, R.string.audio_context_menu_alarm_sound);
        host.deliver();
        // The file name is the last path segment of the URL.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "sonido.mp3");
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(file.toPath()));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        try (Cursor row = activity.getContentResolver().query(alarm, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row records audio/mpeg for the downloaded .mp3.
            assertEquals("audio/mpeg", row.getString(row.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
        }

        // The server answers this changed path with 404.
        track.uri += ".gone";
        TrackInfoTest.choose(activity, 1, R.string.audio_context_menu_notification_sound);
        host.deliver();
        // The failed download leaves no notification sound set, and the last broadcast is the
        // error.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void liveStreamOrARefusedPermissionStartsNothing() {
        Audio458334 activity = launch();
        TrackInfoTest.track(activity, 0).type = AudioItem.TrackType.LIVE_STREAM;
        TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        // A live stream has no file to copy: a toast naming the sound type appears and no intent
        // is started.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.deliver());

        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrackInfoTest.choose(activity, 1, R.string.audio_context_menu_notification_sound);
        // Robolectric records the permission request as an activity started for a result; its
        // request code is fed back here with a denial.
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // With storage permission denied, nothing is delivered.
        assertEquals(0, host.deliver());

        // With WRITE_SETTINGS refused in AppOps, the ringtone choice shows a dialog, and its
        // positive button opens the system's write-settings screen.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        TrackInfoTest.choose(activity, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued main-thread work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Coming back cancelled leaves the ringtone unset: nothing is delivered, and the whole
        // test produces no broadcast.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(0, host.deliver());
        assertEquals(0, broadcasts.size());
    }
}
