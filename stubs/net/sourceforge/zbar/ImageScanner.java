package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ZBar's ImageScanner (ZBar is native Android code that can't load on a JVM): it
 * hands the Y800 image to ZXing's QR code reader, the symbology the app scans for. ZXing reads
 * every pixel, so the density settings are taken and need nothing more.
 */
public class ImageScanner {
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
    }

    private List<Symbol> results = new ArrayList<>();

    /**
     * Ignored here, unlike ZBar, which applies each setting.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * @return the number of codes found, 0 when there is none
     */
    public int scanImage(Image image) {
        results = new ArrayList<>();
        if (!"Y800".equals(image.getFormat())) {
            throw new UnsupportedOperationException("unsupported image format " + image.getFormat());
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            // At most one QR code, unlike ZBar.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
            results.add(new Symbol(Symbol.QRCODE, result.getText()));
        } catch (ReaderException e) {
            // no code that can be read in this frame
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }
}
