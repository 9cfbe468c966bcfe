package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Symbol (ZBar is native Android code that can't load on a JVM): one code
 * found in an image, with its text and its type.
 */
public class Symbol {
    public static final int QRCODE = 64;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
