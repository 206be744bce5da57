package jp.co.cyberagent.agp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
