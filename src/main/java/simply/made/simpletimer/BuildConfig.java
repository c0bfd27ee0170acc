package simply.made.simpletimer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
