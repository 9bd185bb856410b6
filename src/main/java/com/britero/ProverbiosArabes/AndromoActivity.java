package com.britero.ProverbiosArabes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, the toolbar title and colours,
 * Up navigation to a parent screen, and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen may offer Up to its parent under the named theme. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String themeName) {
            return new ThemeHelper().usesTheme(activity, themeName)
                    && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    /** Tells which theme family the screen runs under. */
    public static class ThemeHelper {
        /** "material": the theme sets the material colorPrimary attribute (AppCompat themes do). */
        public boolean usesTheme(Activity activity, String themeName) {
            return "material".equals(themeName)
                    && activity.getTheme().obtainStyledAttributes(new int[] { R.attr.colorPrimary })
                            .hasValue(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), Color.WHITE);
        }
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Lets the subclass finish its options menu; showMenu is the value to return. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null && !isDetailActivity()) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray that exists and is not this screen. */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                if (!getClass().getName().equals(name)) {
                    try {
                        return Class.forName(name, false, getClassLoader());
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
        }
        return null;
    }

    /** Called after AD_LOAD_DELAY_MILLIS, once the screen's views are in place. */
    public void onDelayedAdLoad() {
        // The screens load their ads here.
    }

    /** Receives the toolbar's body and title colours once the subclass's views exist. */
    protected void onToolbarSwatchReady(int swatchBodyColor, int swatchTitleColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();
}
