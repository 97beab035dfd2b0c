/*
 * Builds a plain-text share whose text is only the app's name, wrapped in a chooser titled by the
 * share menu string; the caller starts the returned intent.
 */
package com.elrizo.GarrySandhuSongs;

import android.content.Context;
import android.content.Intent;

public final class ShareHelper {
    private ShareHelper() {
    }

    /**
     * A chooser over a plain-text share that names the app.
     */
    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }
}
