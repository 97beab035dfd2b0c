package com.elrizo.GarrySandhuSongs;

/**
 * Stand-in for the ad network, which this project does not hold: it starts nothing and shows no
 * ad, so the screens run without it.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void initialize() {
    }

    public static void showContentAd() {
    }
}
