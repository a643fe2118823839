package com.solvovel.weymouthNT;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens: sets the screen's layout through the {@link #setContentView()} hook, makes the
 * layout's toolbar the action bar, reports the toolbar colours once the screen is built, and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private boolean toolbarReady;
    private int toolbarTint = Color.WHITE;

    /**
     * The screen's check whether its parent can be reached with Up.
     */
    public static class ActivityHelper
    {
        /**
         * True for the "material" navigation style (the one with an Up button) when the activity's first parent
         * class is an activity of this app.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle)
        {
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity))
                return false;

            String[] parents = ((AndromoActivity)activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0)
                return false;

            Intent intent = new Intent().setClassName(activity, parents[0]);
            return intent.resolveActivity(activity.getPackageManager()) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null)
        {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());

            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                toolbarTint = ThemeUtils.toColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            toolbarReady = true;
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated there (the episode controls) exist when the
     * colours arrive.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (toolbarReady)
        {
            TypedArray array = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            int background = array.getColor(0, Color.WHITE);
            array.recycle();

            onToolbarSwatchReady(background, toolbarTint);
        }
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screen's parents; Up starts the first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * True when the screen colours the window itself. The frame paints no window colour: the theme's
     * colorPrimaryDark does.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Called once after onCreate with the toolbar's background and tint colours. Color.WHITE means "take it from
     * the theme".
     */
    protected void onToolbarSwatchReady(int background, int tint)
    {
    }

    /**
     * Called by the ad service when ads may load after the screen was created. The stand-in never delays a
     * banner, so nothing calls it.
     */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Ends the screen's onCreateOptionsMenu(Menu). With tintIcons, the items' icons take the toolbar tint.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        if (tintIcons)
        {
            for (int i = 0; i < menu.size(); i++)
            {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null)
                {
                    icon = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(icon, toolbarTint);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up: a detail screen returns to the screen that opened it; another screen starts its first parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            if (isDetailActivity())
            {
                finish();
            }
            else if (isParentReachable())
            {
                Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
