/*
 * Launches the gallery grid Gallery183278 and its detail screen under Robolectric. It checks
 * thumbnails loaded through ImageLoader, the tap that opens a photo, the wallpaper copy with its
 * runtime-permission flow and MediaStore row, and sharing through the FileAssetProvider content
 * URI. Shown images are compared with assets decoded afresh from DIR; assertShows polls, because
 * decoding finishes off the main thread. longPress opens a photo's menu and clicks an item by
 * position.
 */
package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Asset folder holding thumb_N.jpg and photo_N.jpg for three photos.
     */
    private static final String DIR = "Gallery183278/gallery_0/";
    private static final String[] WRITE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Positions of the two items in a photo's long-press menu.
     */
    private static final int WALLPAPER = 0, SHARE = 1;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gridShowsThumbnailsAndTapOpensThatPhoto() throws Exception {
        Gallery183278 grid = launchGallery();
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertShows(recycler.getChildAt(i).findViewById(R.id.thumbnail), "thumb_" + (i + 1) + ".jpg");
        }
        // 4dp around each cell at mdpi: 2px on every side
        assertEquals(2, recycler.getLayoutManager().getLeftDecorationWidth(recycler.getChildAt(1)));
        assertEquals(2, recycler.getLayoutManager().getBottomDecorationHeight(recycler.getChildAt(1)));
        // Decoded once, the thumbnail comes from memory at once; a view since tagged for another
        // path keeps waiting for it
        ImageView cached = recycler.getChildAt(0).findViewById(R.id.thumbnail);
        // A second load of the same path, with no callback, returns the very drawable the grid
        // shows.
        assertSame(cached.getDrawable(), ImageLoader.getInstance(grid).load(DIR + "thumb_1.jpg", null));
        cached.setTag(DIR + "thumb_2.jpg");
        // The callback carries thumb_3's bitmap; as the view is tagged for another path it is
        // ignored, so thumb_1 stays and the new tag survives.
        new ImageLoadCallback(cached, DIR + "thumb_1.jpg").onImageLoaded(new BitmapDrawable(app.getResources(),
                BitmapFactory.decodeStream(app.getAssets().open(DIR + "thumb_3.jpg"))));
        assertEquals(DIR + "thumb_2.jpg", cached.getTag());
        assertShows(cached, "thumb_1.jpg");

        recycler.getChildAt(1).performClick();
        Intent detail = shadowOf(grid).getNextStartedActivity();
        assertEquals(Gallery183278_Content.class.getName(), detail.getComponent().getClassName());
        // The second cell passes index 1 under "index_position", and the detail screen shows
        // photo_2.
        assertEquals(1, detail.getIntExtra("index_position", -1));
        Gallery183278_Content content = Robolectric.buildActivity(Gallery183278_Content.class, detail).setup().get();
        assertEquals(app.getString(R.string.Gallery183278_activity_title), content.getTitle().toString());
        assertShows(content.findViewById(R.id.photo), "photo_2.jpg");
        // Up navigation is shown and leads back to the grid.
        assertTrue((content.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Gallery183278.class.getName(), NavUtils.getParentActivityName(content));
    }

    @Test
    public void setAsWallpaperAsksPermissionThenCopiesRegistersAndOffersEachCopy() throws Exception {
        // The device's MediaStore: Robolectric's FakeMediaProvider refuses _data rows as Android 10
        // did; without it the resolver records the insert and answers with a row URI.
        ShadowContentResolver.registerProviderInternal("media", null);
        Gallery183278 grid = launchGallery();
        // Makes the app show its rationale dialog before asking for the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        longPress(grid, 0, WALLPAPER);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the rationale sends the request with code 2, which the results below answer.
        assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Proverbios Arabes en español");
        File first = new File(dir, "wallpaper.jpg");
        // A denial writes nothing.
        grid.onRequestPermissionsResult(2, WRITE, new int[] { PackageManager.PERMISSION_DENIED });
        assertFalse(first.exists());
        shadowOf(app).grantPermissions(WRITE);
        // With the grant in place, the result copies photo_1 into the pictures folder.
        grid.onRequestPermissionsResult(2, WRITE, new int[] { PackageManager.PERMISSION_GRANTED });
        assertArrayEquals(assetBytes("photo_1.jpg"), Files.readAllBytes(first.toPath()));
        assertOffered(grid, first);

        longPress(grid, 1, WALLPAPER);
        // The next copy gets a numbered name, wallpaper1.jpg, and the first file is left as it
        // was.
        File second = new File(dir, "wallpaper1.jpg");
        assertArrayEquals(assetBytes("photo_1.jpg"), Files.readAllBytes(first.toPath()));
        assertArrayEquals(assetBytes("photo_2.jpg"), Files.readAllBytes(second.toPath()));
        assertOffered(grid, second);
    }

    @Test
    public void shareHandsAContentUriThatTheProviderServes() throws Exception {
        Gallery183278 grid = launchGallery();
        longPress(grid, 2, SHARE);
        // The chooser carries the SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider authority followed by the asset path.
        assertEquals("content://com.britero.ProverbiosArabes.provider.FileAssetProvider/" + DIR + "photo_3.jpg",
                uri.toString());

        ContentResolver resolver = app.getContentResolver();
        // Opening the URI serves the asset's bytes, typed image/jpeg.
        assertArrayEquals(assetBytes("photo_3.jpg"), readAll(resolver.openInputStream(uri)));
        assertEquals("image/jpeg", resolver.getType(uri));
        // The query answers one row with the file name and its byte size.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("photo_3.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(assetBytes("photo_3.jpg").length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        cursor.close();
    }

    private Gallery183278 launchGallery() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Gallery183278.class);
        return Robolectric.buildActivity(Gallery183278.class, launch).setup().get();
    }

    /** Waits for the loader's background decode and its callback on the main looper. */
    private void assertShows(ImageView view, String file) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds, each idling the main looper so a finished
        // decode's callback can run.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(file, view.getDrawable());
        // Pixels are compared with the asset decoded afresh.
        assertTrue(file, ((BitmapDrawable) view.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeStream(app.getAssets().open(DIR + file))));
    }

    /** Picks item of the photo's long-press menu. */
    private static void longPress(Gallery183278 grid, int position, int item) {
        ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
        // Idling after the long click lets the menu dialog show; the second idle runs what the
        // chosen item posts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The copy has a MediaStore row, whose URI went to the ATTACH_DATA chooser. */
    private void assertOffered(Gallery183278 grid, File copy) {
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last insert is the copy just made.
        ShadowContentResolver.InsertStatement row = rows.get(rows.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(copy.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.Images.Media.DATA));
        Intent attach = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The offered URI ends in the count of inserts so far, so the first copy is offered as
        // .../1 and the second as .../2.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + rows.size(), attach.getDataString());
    }

    private byte[] assetBytes(String file) throws IOException {
        return readAll(app.getAssets().open(DIR + file));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until -1, appending only the n bytes each read filled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Closes the stream it was given, so callers pass a fresh one.
        in.close();
        return out.toByteArray();
    }
}
