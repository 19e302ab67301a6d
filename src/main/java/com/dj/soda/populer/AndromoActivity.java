/*
 * Base activity whose onCreate builds each screen in a fixed order: first the subclass's layout,
 * then the toolbar as action bar, with the Up arrow shown only if isParentReachable. After
 * creation, onPostCreate passes the toolbar's colour to the onToolbarSwatchReady hook.
 * onOptionsItemSelected turns the Up item into a start of the first parent activity. Subclasses
 * change behaviour only by overriding the hooks, which all default to off or empty.
 */
package com.dj.soda.populer;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through {@link #setContentView()}, sets up
 * the layout's toolbar (id {@code toolbar}) when {@link #isToolbarEnabled()}, and navigates Up to
 * the first of {@link #getParentClassNamesArray()} when {@link #isParentReachable()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent screen can be reached by Up navigation. */
    public static class ParentChecker {

        /**
         * True when the screen's first parent class is another activity of this app. The screens
         * all pass the style "material", the only one there is here.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Example: parents {"...Main"} asked from Main itself gives false because of the self
            // check. A class name that no activity answers to gives false because resolveActivity
            // returns null.
            String[] parents = activity.getParentClassNamesArray();
            return parents.length > 0 && !parents[0].equals(activity.getClass().getName())
                    && new Intent().setClassName(activity, parents[0])
                            .resolveActivity(activity.getPackageManager()) != null;
        }
    }

    /** Sets the screen's layout; {@link #onCreate} calls it. */
    protected abstract void setContentView();

    /**
     * A subclass returning true must have a view with id toolbar in the layout that setContentView
     * sets, because onCreate casts that view and installs it.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Return true only when getParentClassNamesArray is non-empty, because onOptionsItemSelected
     * reads its first element without checking the length.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screen's parent screens; Up goes to the first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called once the views exist, with the toolbar's background colour (-1 when it has none) and
     * its icon colour (-1: take it from the theme's {@code toolbar_theme}).
     */
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
    }

    /** Called when ads can be loaded after the screen was created; the ad stand-in never asks. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below, or findViewById has no
        // views to search.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // onPostCreate runs after onStart, so the views exist. A background that is not a
            // plain ColorDrawable, such as a gradient or none at all, is reported as -1.
            Drawable background = findViewById(R.id.toolbar).getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens call it with their menu inflated and false; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP removes the screens above an existing parent in the task, and finish()
            // drops this one, so Up returns to the parent rather than stacking it on top.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
