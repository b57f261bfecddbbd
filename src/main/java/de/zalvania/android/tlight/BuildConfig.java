package de.zalvania.android.tlight;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
