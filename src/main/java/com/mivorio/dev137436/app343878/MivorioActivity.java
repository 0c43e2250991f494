package com.mivorio.dev137436.app343878;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content, makes the layout's toolbar the action bar
 * with Up to a reachable parent screen, and reports the toolbar's colours to the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells which theme features the device can show.
     */
    public static class ThemeHelper {
        /**
         * "material" needs Android 5.0; other features are unknown and not allowed.
         */
        public boolean isAllowed(Context context, String feature) {
            return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours the window itself; else the status bar takes the toolbar's
     * colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens that lead here, nearest first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's background and foreground colours, -1 where it has none of its own.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(getParentClass() != null);
                }
            }
        }
    }

    /**
     * Once the screen has set itself up, it is told the toolbar's colours, and the ads that wait
     * for it are loaded.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = -1;
        Drawable drawable = (toolbar != null) ? toolbar.getBackground() : null;
        if (drawable instanceof ColorDrawable) {
            background = ((ColorDrawable) drawable).getColor();
        }
        if (!getHandleCustomWindowColor() && background != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(background, -1);
        onDelayedAdLoad();
    }

    /**
     * The first parent screen that this build has, when parents may be reached at all; else null.
     */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (!isParentReachable() || names == null) {
            return null;
        }
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not in this build: try the next one
            }
        }
        return null;
    }

    public void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends the screen's own onCreateOptionsMenu. With tintIcons the items' icons take the
     * toolbar's text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbar != null) {
            int color = ThemeAttributes.contrastColor(ThemeAttributes.resolveStyle(this,
                    ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme)));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs once the screen is up, for the ads that are loaded late. The ad service goes on here.
     */
    public void onDelayedAdLoad() {
        AdHelper.resume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
