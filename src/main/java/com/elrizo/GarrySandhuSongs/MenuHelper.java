package com.elrizo.GarrySandhuSongs;

import android.app.Activity;
import android.view.MenuItem;

public final class MenuHelper {
    private MenuHelper() {
    }

    /**
     * Returns true for an item handled here: the Up item finishes the screen.
     */
    public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
