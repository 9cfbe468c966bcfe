/*
 * Shows a camera preview and scans every preview frame with ZBar until a symbol with text is
 * found. On a hit, previewCb stops the preview, puts the text and symbol type in the result intent
 * and in static QrPlugin fields, and finishes the activity. autoFocusCB and doAutoFocus trigger
 * autofocus again one second after each focus completes, for as long as previewing is true. The
 * camera is released in onPause and reopened in onResume, and the barcodeScanned flag controls
 * when scan restarts the preview.
 */
package com.solberix.optimus.qr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.solberix.optimus.R;
import com.solberix.optimus.ZBarConstants;
import com.solberix.optimus.cam.CameraPreview;
import com.solberix.optimus.controllers.log.Logg;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class Qr extends Activity {

    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;

    ImageScanner scanner;

    private boolean barcodeScanned = false;
    private boolean previewing = true;
    Intent dataIntent;

    static {
        // Runs once when the class loads, before any ImageScanner is created.
        System.loadLibrary("iconv");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cam);

        dataIntent = new Intent();

        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // Sets the scan-line spacing to 3 pixels on each axis; smaller values scan more lines per
        // frame at higher cost.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        // barcodeScanned starts false, so this first call does nothing.
        scan();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        QrPlugin.resultado = Activity.RESULT_OK;
    }

    public void scan() {
        // Only restarts the preview after a hit stopped it; clearing the flag makes repeated calls
        // no-ops.
        if (barcodeScanned) {
            barcodeScanned = false;
            mCamera.setPreviewCallback(previewCb);
            mCamera.startPreview();
            previewing = true;
            mCamera.autoFocus(autoFocusCB);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera released in onPause is opened again, with a preview of its own.
        if (mCamera == null) {
            mCamera = getCameraInstance();
            mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
            FrameLayout preview = findViewById(R.id.cameraPreview);
            // The old preview view is removed so that only the new camera's preview stays in the
            // frame.
            preview.removeAllViews();
            preview.addView(mPreview);
            previewing = true;
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Cleared first so a pending doAutoFocus skips autofocus instead of using the released
            // camera.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 is 8-bit grayscale, and in the default NV21 preview format the first width ×
            // height bytes are that luminance plane.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // A nonzero result means at least one symbol was decoded in this frame.
            if (result != 0) {
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // Each symbol with text overwrites the extras and calls finish, so with two such
                // symbols the intent holds the second.
                for (Symbol sym : syms) {
                    String qrScanned = sym.getData();
                    if (TextUtils.isEmpty(qrScanned)) {
                        continue;
                    }
                    dataIntent.putExtra(ZBarConstants.SCAN_RESULT, qrScanned);
                    dataIntent.putExtra(ZBarConstants.SCAN_RESULT_TYPE, sym.getType());
                    saveScanResult(qrScanned);
                    Logg.debug("QR scanned: "+dataIntent.getExtras(), "Qr");
                    setResult(RESULT_OK, dataIntent);
                    barcodeScanned = true;
                    finish();
                }
                // With no data in any symbol, scanning goes on.
                if (!barcodeScanned) {
                    // Set true only so that scan() gets past its guard and restarts the preview.
                    barcodeScanned = true;
                    scan();
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Runs whether or not focus succeeded, which keeps the focus loop going until
            // previewing turns false.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private void saveScanResult(String result) {
        // Static fields let QrPlugin read the value without going through the result intent.
        QrPlugin.qrValue = result;
        QrPlugin.resultado = Activity.RESULT_OK;
    }
}
