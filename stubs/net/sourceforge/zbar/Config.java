package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Config (ZBar is native Android code that can't load on a JVM): the
 * configuration names that the app hands to ImageScanner.setConfig.
 */
public final class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
