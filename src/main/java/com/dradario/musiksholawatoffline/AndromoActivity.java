/*
 * Base for the audio screens, which it sets up in a fixed order. onCreate first calls the
 * subclass's setContentView. When the toolbar is enabled it then makes R.id.toolbar the action
 * bar, and it shows the Up arrow only if isParentReachable says so. Pressing Up loads the first
 * class named by getParentClassNamesArray by reflection, starts it with clear-top and single-top
 * flags and finishes this screen. ParentChecker runs the same lookup, so a screen whose names all
 * fail to load gets no Up handling. The other hooks return fixed defaults for subclasses to
 * override.
 */
package com.dradario.musiksholawatoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the audio screens: sets the content view, installs the toolbar as the action bar
 * and takes the Up button to the parent screen named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * @return True if the layout's toolbar (R.id.toolbar) becomes the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return True if the screen shows the details of a single item.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return True if the Up button is shown and leads to the parent screen.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * @return True if the screen sets its own window colours.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return The kind of screen, as reported to analytics.
     */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * @return Class names of the parent screens; the first that exists is the Up target.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called when the toolbar colours are known.
     *
     * @param toolbarColor Background colour, or -1 for none.
     * @param textColor Icon and text colour, or -1 for none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Set the title shown in the toolbar.
     *
     * @param resId String resource of the title.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finish creating the options menu after the subclass has inflated its items.
     *
     * @param inflater Inflater the subclass used.
     * @param menu The options menu.
     * @param addDefaultItems Unused; no default items exist.
     * @return The value for {@link #onCreateOptionsMenu(Menu)}.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place here, before the toolbar lookup below, because findViewById
        // searches the content view.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        // Read back after the optional setSupportActionBar, so it is null only when no action bar
        // is in place; the null check lets a screen without one get past this step.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only for screens that report a reachable parent. Any other item, or
        // Up without a loadable parent class, goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and drops
                // the screens above it, rather than stacking a new copy; finish() then closes this
                // screen too.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return The first class of {@link #getParentClassNamesArray()} that exists, or null.
     */
    private static Class<?> findParentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                // The first name that loads wins. A later name is tried only when an earlier one
                // throws ClassNotFoundException, and an empty array returns null at once.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        return null;
    }

    /**
     * Tells a screen whether its parent screen can be reached with the Up button.
     */
    public static class ParentChecker {

        /**
         * @param activity The screen asking.
         * @param style Toolbar style of the screen ("material"); every style has the Up button.
         * @return True if the activity names a parent activity that exists.
         */
        public boolean isReachable(Activity activity, String style) {
            // The style argument is not read. The result depends only on the screen being an
            // AndromoActivity and on findParentClass finding a class.
            return activity instanceof AndromoActivity && findParentClass((AndromoActivity) activity) != null;
        }
    }
}
