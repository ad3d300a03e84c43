package com.alvelor.orgen;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the {@link #setContentView()} hook and shows
 * the title in the platform action bar.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called with the toolbar and theme colours of a swatch, -1 for none. */
    protected void onToolbarSwatchReady(int swatchToolbar, int swatchTheme) {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when a delayed ad may load. */
    public void onDelayedAdLoad() {
    }

    static class ParentChecker {

        /** True when the manifest names a parent screen to navigate up to. */
        boolean isReachable(Activity activity, String theme) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
