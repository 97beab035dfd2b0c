/*
 * Abstract base for dashboard screens. On create, a subclass either hides the action bar or
 * records its own position among getActivityClassNames entries in selectedIndex. It can show a
 * content ad, and it always initialises AdHelper. It adds a share action to the dashboard options
 * menu and sends other menu items to MenuHelper before the superclass.
 */
package com.elrizo.GarrySandhuSongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    private ImageView imageView;
    /**
     * Package-private and -1 until onCreate finds a match. It is never set while the action bar is
     * hidden.
     */
    int selectedIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hidesActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (this.selectedIndex == -1) {
            // Runs only once and only when the action bar is shown. The index stays -1 if no entry
            // matches. Example: the entry "HomeActivity" matches class
            // com.elrizo.GarrySandhuSongs.HomeActivity.
            String[] items = getActivityClassNames();
            String currentClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int position = 0; position < items.length; ++position) {
                if (currentClassName.equals(packagePrefix + items[position])) {
                    index = position;
                    break;
                }
            }

            this.selectedIndex = index;
        }

        // AdHelper.initialize runs on every create, after the optional content ad.
        if (showsContentAd()) {
            findViewById(R.id.contentAdLayout);
            AdHelper.showContentAd();
        }
        AdHelper.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added after the inflated menu, so it sits alongside the XML items and is always shown as
        // an icon.
        MenuItem shareItem = menu.add(
                Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.imageView != null) {
            this.imageView.setImageDrawable(null);
            this.imageView.setBackgroundDrawable(null);
            this.imageView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            Intent intent = ShareHelper.createShareIntent(this);
            startActivity(intent);
            return true;
        }

        // MenuHelper gets the first chance; the superclass sees the item only when MenuHelper
        // returns false.
        return MenuHelper.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each subclass decides these two per screen; onCreate reads them once.
     */
    protected abstract boolean hidesActionBar();

    protected abstract boolean showsContentAd();
}
