package com.britero.ProverbiosArabes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start: launches a screen (system property "screen", Audio458334 or Gallery183278) from its
 * MAIN/LAUNCHER entry under Robolectric, the host here, with the services it binds and starts run
 * for real, prints what it shows and writes target/screenshots/SCREEN.png. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws IOException {
        String screen = System.getProperty("screen", "Audio458334");
        Activity activity = launch(new ServiceHost(), screen);
        System.out.println("== " + screen + ": " + activity.getTitle());
        System.out.print(describe(activity.getWindow().getDecorView(), ""));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Starts the launcher entry whose class is named screen, as the launcher does, after making
     * the audio services bindable (the cache first: AudioService binds it when created), then
     * delivers started services until the screen settles.
     */
    static Activity launch(ServiceHost host, String screen) {
        host.bindable(AudioCacheService.class);
        host.bindable(AudioService.class, "com.britero.ProverbiosArabes.audio.action.START");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent launch = new Intent(main).setClassName(host.app, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity activity = Robolectric.buildActivity(activityClass(info.activityInfo.name), launch)
                        .setup().get();
                settle(host);
                return activity;
            }
        }
        throw new IllegalArgumentException("No launcher entry " + screen);
    }

    /** Delivers started services and runs the main looper while background work finishes. */
    static void settle(ServiceHost host) {
        for (int i = 0; i < 20; i++) {
            host.deliver();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One line per visible view that shows text, an image or a state. */
    static String describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        String line = null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = "text \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            line = "seek bar " + bar.getProgress() + "/" + bar.getMax() + (bar.isEnabled() ? "" : " disabled");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            CharSequence description = view.getContentDescription();
            line = "image" + (description != null ? " \"" + description + "\"" : "")
                    + (view.isClickable() ? " button" : "");
        }
        if (line != null) {
            out.append(indent).append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(describe(group.getChildAt(i), indent + (line != null ? "  " : "")));
            }
        }
        return out.toString();
    }

    private static Class<? extends Activity> activityClass(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
