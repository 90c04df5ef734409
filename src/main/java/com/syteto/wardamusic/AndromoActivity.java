package com.syteto.wardamusic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's layout, makes the layout's Toolbar the action
 * bar, and offers the hooks a screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent class names, other than the screen itself, names a
         * class of this app.
         */
        public boolean isReachable(Activity activity, String theme) {
            // Only AndromoActivity screens list parent class names, so any other activity has no
            // parent to reach.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = prefix + name;
                // Skips the screen's own class, so a screen that lists itself is not its own
                // parent.
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        // Loading the class proves it exists, and the first one found settles it.
                        // A ClassNotFoundException moves on to the next name.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before findViewById can find the toolbar inside it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Shows the up arrow only for screens that have a parent to go back to.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called when an ad may be loaded after the screen has settled.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background colour and the colour for active controls.
     */
    protected void onToolbarSwatchReady(int color, int activeColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // With no support action bar, because the toolbar is disabled or absent, the window
            // title is set instead.
            setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu once its own menu is inflated. The base adds no items of
     * its own, whatever addCommonItems asks.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
