package com.elrizo.GarrySandhuSongs;

/**
 * The app's first screen: the dashboard with its action bar and content ad.
 */
public class HomeActivity extends DashboardActivity {
    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean showsContentAd() {
        return true;
    }
}
