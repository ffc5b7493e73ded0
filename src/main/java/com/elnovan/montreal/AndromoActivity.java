package com.elnovan.montreal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the station screens. onCreate sets the content through the setContentView() hook,
 * so a screen can look up its views right after super.onCreate. Up goes to the first class that
 * getParentClassNamesArray() names, shown when isParentReachable(). Once the screen is created,
 * the toolbar colour is handed to onToolbarSwatchReady and onDelayedAdLoad runs from the main
 * looper.
 */
public class AndromoActivity extends AppCompatActivity {

    /** Tells whether the screen's theme is of the named kind; "material" is the kind asked for. */
    public static class ActivityThemeChecker {
        /**
         * True only when "material" is asked for and the theme resolves colorPrimary. Any other
         * name gives false.
         */
        public boolean check(Context context, String theme) {
            return "material".equals(theme)
                    && context.getTheme().resolveAttribute(android.R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    private static final ActivityThemeChecker THEME_CHECKER = new ActivityThemeChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hook runs before the action bar is read, so a screen's own layout is in place
        // when Up is set. A subclass replaces audio_main by overriding the hook.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null && isToolbarEnabled())
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar's colour is the swatch; -1 (none) when the theme has no primary colour.
            TypedValue value = new TypedValue();
            onToolbarSwatchReady(getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1, -1);
        }
        // The post runs after the current main-thread message, so ad loading waits until creation
        // has finished. A screen finished in the meantime skips it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Up is offered only when the theme check passes.
        return THEME_CHECKER.check(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /** primaryColor is the toolbar swatch (-1: none); lightToolbarColor the colour for its text (-1: the theme's). */
    protected void onToolbarSwatchReady(int primaryColor, int lightToolbarColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screen has inflated its menu; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        // The inflater and baseItems are not used here.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            // With an empty array, home falls through to the default handling.
            if (parents.length > 0) {
                // CLEAR_TOP with SINGLE_TOP brings an existing parent forward and drops the
                // screens above it. The parent gets the intent instead of a second copy starting.
                startActivity(new Intent().setClassName(this, parents[0])
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
