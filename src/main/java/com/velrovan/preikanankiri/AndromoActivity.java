package com.velrovan.preikanankiri;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every screen. onCreate sets the screen's layout through the setContentView() hook and
 * makes the layout's R.id.toolbar the action bar when isToolbarEnabled(). Up is shown when
 * isParentReachable(), and Up opens the first class named by getParentClassNamesArray().
 * Once the screen's own onCreate has run, onToolbarSwatchReady gets the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen's parent can be reached: the first entry of
     * getParentClassNamesArray() names a class of this app.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * style is the navigation style the screen asks for. This app has only the "material"
         * one, where the Up arrow leads to the parent, so only the parent's class decides.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentClass(activity) != null;
        }
    }

    /**
     * The class named first by the activity's parent class names, or null when the array is
     * empty or the name is not a class of the build.
     */
    static Class<?> getParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null || names.length == 0 || names[0] == null || names[0].length() == 0) {
            return null;
        }

        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (this.isToolbarEnabled()) {
                this.setSupportActionBar(toolbar);
                ActionBar actionBar = this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so the views the screen colours exist. The background is
     * the toolbar's colour, the text colour the primary text colour of R.attr.toolbar_theme;
     * -1 stands for either one that is not there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        int textColor = -1;
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null && this.isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }

            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        this.onToolbarSwatchReady(backgroundColor, textColor);
    }

    /**
     * Shows the string as the toolbar title.
     */
    protected void setToolbarTitle(int resId) {
        this.setTitle(resId);
    }

    /**
     * The menu of the screen is already in menu; addOwnItems asks for the base's own items, and
     * this base has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up (android.R.id.home) opens the parent screen and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
            Class<?> parent = getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                this.startActivity(intent);
                this.finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar's background and text colours (-1 = none) once the screen exists.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called when ads may be loaded after the screen was created. AdManager is a stand-in that is
     * ready at once, so nothing calls it in this build; screens reload their banner here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; it must hold R.id.toolbar when isToolbarEnabled().
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the parent screens; the first one is opened by Up.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
