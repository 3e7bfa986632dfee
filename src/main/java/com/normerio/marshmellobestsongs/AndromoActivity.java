package com.normerio.marshmellobestsongs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, the action bar and its Up button, and
 * calls the subclass's hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set once the delayed ad load has been posted, so it runs once per activity.
     */
    private boolean adLoadPosted;

    /**
     * Sets the subclass's layout with setContentView(int).
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the subclass takes the bar's colours through onToolbarSwatchReady.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int windowColor, int textColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * The parent screens' class names; the first one is where Up goes.
     */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar's colours are the theme's primary colour and the bar's own text colour.
        ActionBar actionBar = getSupportActionBar();
        if (getHandleCustomWindowColor() && actionBar != null) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                    ThemeUtils.getThemeColor(actionBar.getThemedContext(), android.R.attr.textColorPrimary));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadPosted) {
            adLoadPosted = true;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /**
     * Runs once, just after the first start.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's title, which AppCompat shows in the action bar.
     */
    public void setToolbarTitle(int res) {
        setTitle(res);
    }

    /**
     * The subclass has inflated its items into the menu; the base adds none, so the flag changes
     * nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up opens the parent screen in place of this one
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentNavigation {

        /**
         * True when the activity names a parent screen. The style does not change the answer.
         */
        public boolean canNavigateUp(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            return parents.length > 0 && !TextUtils.isEmpty(parents[0]);
        }
    }
}
