/*
 * Builds each page's window. onCreate calls the page's setContentView hook, which calls
 * setContentView(int), where the page's layout is wrapped in a vertical column under a themed
 * toolbar that becomes the support action bar. After creation, onPostCreate passes the toolbar's
 * colours to the page and posts the ad load behind the window's pending work. For Up,
 * findParentClassName walks the page's parent class names and takes the first one the package
 * manager knows. ParentChecker caches whether such a parent exists, and onOptionsItemSelected
 * starts it.
 */
package com.lanlevan.podcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every station page. It puts the page's layout below a toolbar of its own, themed by the
 * theme's toolbar_theme, and lets Up go back to the page's parent, the home screen. A page answers
 * the hooks (its layout, whether it has a toolbar, its parents and whether they can be reached, its
 * analytics names) and is told when the toolbar's colours are known and when ads may be loaded.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when the page has no toolbar; onPostCreate uses that to skip the colour call.
     */
    private Toolbar toolbar;
    /**
     * The context the toolbar was built with, kept so its title colour is read from the same
     * theme.
     */
    private Context toolbarContext;

    /**
     * Tells whether a page's parent can be reached with Up: one of its parent classes must be an
     * activity of this app. One checker is shared by all instances of a page, so the answer for a
     * navigation style is found once and kept.
     */
    public static class ParentChecker {
        /**
         * Keyed by navigation style only: the first activity asked for a style fixes the answer
         * for every later one.
         */
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            Boolean answer = reachable.get(navigationStyle);
            if (answer == null) {
                // The lookup asks the package manager about each parent in turn, so it is done
                // once per style and stored.
                answer = activity.findParentClassName() != null;
                reachable.put(navigationStyle, answer);
            }
            return answer;
        }
    }

    /** The class names of the page's parents, in the order they are tried for Up. */
    public abstract String[] getParentClassNamesArray();

    /** The kind of page, as analytics names it. */
    protected abstract String getActivityTypeForAnalytics();

    /** The page's title, as analytics names it. */
    protected abstract String getActivityTitleForAnalytics();

    /** True when the page colours the window itself; otherwise the theme's colours stand. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for a detail page, one opened from an item of another page; station pages are not. */
    protected abstract boolean isDetailActivity();

    /** Whether Up is offered; pages ask their ParentChecker. */
    protected abstract boolean isParentReachable();

    /** Whether the page's layout goes below the toolbar. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the page's layout, with setContentView(int). */
    protected abstract void setContentView();

    /**
     * Called once the page is created, with the toolbar's background colour and the colour of its
     * title, so the page can colour its own controls to match.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int swatchColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity's theme is in place before the toolbar
        // resolves toolbar_theme.
        setContentView();
    }

    /**
     * With the toolbar enabled, the layout goes below the toolbar in one vertical column, so no
     * content is drawn under it.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Without a toolbar the layout is set as it stands, and no action bar is installed.
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // 0 when the theme does not set toolbar_theme; the toolbar then uses the activity's own
        // context and theme.
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        toolbarContext = toolbarTheme != 0 ? ThemeUtils.getThemedContext(this, toolbarTheme) : this;
        toolbar = new Toolbar(toolbarContext);
        toolbar.setBackgroundColor(getToolbarColor());
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Inflated against root without attaching, so the layout's XML parameters resolve. It is
        // then added with height 0 and weight 1, so it takes all the height left below the
        // toolbar.
        View content = getLayoutInflater().inflate(layoutResID, root, false);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The column becomes the window content first, and the toolbar is then made the action
        // bar, so the title and Up button are drawn on it.
        super.setContentView(root);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up is shown only when a parent activity of this app exists.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The toolbar's colours are told to the page after its onCreate, when its controls exist.
     * Ads are loaded after the first frame, so they never hold up the page.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // The title colour comes from the toolbar's themed context, not the activity's, so it
            // matches the toolbar's own theme.
            onToolbarSwatchReady(getToolbarColor(), ThemeUtils.getTextColor(toolbarContext));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Pages load their ads here; the base shows none of its own. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a page's onCreateOptionsMenu once it has inflated its items; every page passes false
     * for withBaseItems, and the base has no items of its own to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        // The inflater and withBaseItems are not used; the result is whatever the framework's
        // onCreateOptionsMenu returns.
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes back to the first parent that is an activity of this app. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its Up button.
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName();
            if (parent != null) {
                // CLEAR_TOP closes every page above an existing parent in the task instead of
                // stacking a new one on top, and finish ends this page as well.
                Intent upIntent = new Intent().setClassName(this, parent);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
                return true;
            }
        }
        // With no reachable parent, Up goes to the framework like any other item.
        return super.onOptionsItemSelected(item);
    }

    private String findParentClassName() {
        String[] parents = getParentClassNamesArray();
        if (parents != null) {
            for (String parent : parents) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not
                    // declared as an activity of this package, and that is the whole test; flags 0
                    // ask for nothing extra.
                    getPackageManager().getActivityInfo(new ComponentName(this, parent), 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; the next parent is tried.
                }
            }
        }
        // Null when the page lists no parents or none of them is declared.
        return null;
    }

    private int getToolbarColor() {
        // colorPrimary of the activity's theme, or 0 (fully transparent) if the theme lacks it.
        // The TypedArray must be recycled once read.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
