/*
 * Exposes the app's bundled assets to other apps as read-only content. A content URI's path, minus
 * its leading slash, is the asset path. openAssetFile hands out a descriptor onto that asset,
 * query reports its display name (the last path segment) and its length in bytes, and getType
 * guesses a MIME type from the file name. Insert, delete and update always throw.
 */
package com.britero.ProverbiosArabes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the app's assets, read only, to other apps:
 * content://com.britero.ProverbiosArabes.provider.FileAssetProvider/<asset path>.
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Used when the caller passes a null projection, so both the name and the size are returned.
     */
    private static final String[] DEFAULT_PROJECTION = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is served; "w", "rw" or "rwt" throw before any asset is opened.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only: " + uri);
        }
        try {
            return getContext().getAssets().openFd(assetPath(uri));
        } catch (IOException e) {
            // The method may only throw FileNotFoundException, so an IOException from openFd is
            // wrapped with the original as its cause.
            throw (FileNotFoundException) new FileNotFoundException(uri.toString()).initCause(e);
        }
    }

    /** The columns a receiver asks about an opened file: its name and size. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> columns = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        // Requested columns other than name and size are dropped, so a projection of only "_data"
        // gives a cursor with no columns and one empty row.
        for (String column : projection != null ? projection : DEFAULT_PROJECTION) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                values.add(uri.getLastPathSegment());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                // Null when the asset cannot be opened, which leaves the size cell empty.
                values.add(assetLength(uri));
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[columns.size()]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Null when the extension is not in the platform's file name map, for example a name
        // without an extension.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    // "/Gallery183278/gallery_0/photo_1.jpg" -> "Gallery183278/gallery_0/photo_1.jpg"
    private static String assetPath(Uri uri) {
        return uri.getPath().substring(1);
    }

    private Long assetLength(Uri uri) {
        try {
            AssetFileDescriptor fd = getContext().getAssets().openFd(assetPath(uri));
            long length = fd.getLength();
            fd.close();
            return length;
        } catch (IOException e) {
            return null;
        }
    }
}
