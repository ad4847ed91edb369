package fi.bralanor.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
