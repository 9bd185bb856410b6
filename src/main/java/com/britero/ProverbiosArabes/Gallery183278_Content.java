/*
 * Shows one gallery photo at full size. The index_position extra (0 when absent) picks a file name
 * from the Gallery183278_photo_files array, and the shared ImageLoader decodes that asset off the
 * main thread unless it is already cached.
 */
package com.britero.ProverbiosArabes;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/** Detail screen: one gallery photo, full size; Gallery183278 opens it by name with index_position. */
public class Gallery183278_Content extends AndromoActivity {

    // Helper class used to determine app behavior
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery183278_activity_title);

        // The array is indexed directly with this value, so it must lie within the array's bounds.
        int index = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery183278_photo_files);
        // The same asset folder as the grid's thumbnails
        String photoFile = "Gallery183278/gallery_0/" + photoFiles[index];

        ImageView photo = (ImageView) findViewById(R.id.photo);
        // The tag marks which path the view waits for; ImageLoadCallback sets the image only while
        // the tag still matches.
        photo.setTag(photoFile);
        BitmapDrawable cachedImage = ImageLoader.getInstance(this)
                .load(photoFile, new ImageLoadCallback(photo, photoFile));
        if (cachedImage != null) {
            photo.setImageDrawable(cachedImage);
            // A cache hit starts no background load, so the tag is cleared and the view waits for
            // nothing.
            photo.setTag(null);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_detail);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Detail";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery183278_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the helper reports the material theme.
        return helper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
}
