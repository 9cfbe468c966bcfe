package com.solberix.optimus.qr;

import android.content.Intent;

import com.solberix.optimus.Optimus;
import com.solberix.optimus.ZBarConstants;

import net.sourceforge.zbar.Symbol;

/**
 * Starts the Qr activity; results come back through the static qrValue and resultado fields
 * written by Qr.
 */
public class QrPlugin {

    /**
     * Plugin action codes
     */
    public final static int START_SCAN = 1;
    public final static int GET_QR_VALUE = 2;
    /**
     * Request code for a generic ZBar scan
     */
    public static final int ZBAR_SCANNER_REQUEST = 0;
    /**
     * Request code for a ZBar QR scan
     */
    public static final int ZBAR_QR_SCANNER_REQUEST = 1;
    /**
     * Reference to the plugins main activity
     */
    private Optimus mainActivity;
    Intent intent;
    public static String qrValue;
    public static int resultado;

    public QrPlugin(Optimus mainActivity) {
        this.mainActivity = mainActivity;
    }


    public void startScan() {
        intent = new Intent(mainActivity, Qr.class);
        // Only QR symbols are requested, though Qr reads no extras and scans all ZBar symbols.
        intent.putExtra(ZBarConstants.SCAN_MODES,
                new int[]{
                        Symbol.QRCODE
                });
        // Optimus.onActivityResult matches the result by ZBAR_QR_SCANNER_REQUEST.
        mainActivity.startActivityForResult(intent, ZBAR_QR_SCANNER_REQUEST);
    }
}
