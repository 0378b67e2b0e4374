package com.Raltatra.BTS.airplanepartOffline;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's content through setContentView() and,
 * when isToolbarEnabled(), makes the layout's R.id.toolbar the action bar, with the Up button
 * when isParentReachable(). Once the screen's own onCreate has run, onToolbarSwatchReady gets the
 * toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's onCreate, so views it inflates there (such as a ViewStub's content)
     * can be looked up. The toolbar colour is its background colour, or -1 when it has none; the
     * text colour is always -1, which leaves it to the screen's toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) background).getColor();
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * The screen calls this after inflating its own items into menu. The base adds none of its
     * own, so inflater and the flag go unused, and the default result is returned.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Hook for an ad load later than onCreate; the base schedules none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens that can be this one's parent; ParentReachability reads them.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * toolbarColor and textColor are colours, or -1 when unknown.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /**
     * A screen's parent is reachable when one of the class names it lists exists in the app.
     */
    public static class ParentReachability {

        /**
         * style names the screen's navigation style; reachability does not depend on it.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                try {
                    if (name != null && name.length() > 0) {
                        Class.forName(name);
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this app; try the next name.
                }
            }
            return false;
        }
    }
}
