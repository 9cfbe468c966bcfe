package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Image (ZBar is native Android code that can't load on a JVM): a frame of
 * the given size and format ("Y800": one 8-bit luminance byte per pixel, row after row, which is
 * also how an NV21 camera frame begins).
 */
public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }
}
