/*
 * Finds the app's display name in two steps: getLabelRes returns the manifest's label resource ID,
 * which getLabel then turns into text.
 */
package com.britero.ProverbiosArabes;

import android.content.Context;

/** The application's label, as the manifest gives it. */
final class AppInfo {

    private AppInfo() {
    }

    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelRes) {
        // Zero means there is no label resource, so the package manager supplies the label.
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
