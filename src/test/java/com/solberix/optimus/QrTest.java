/*
 * Drives the QR scanner under Robolectric from start to finish. The bridge's startQR launches the
 * Qr activity for a result. The tests build that activity from the launched intent, give its
 * camera preview a surface, and feed it synthetic camera frames through the shadow camera's
 * preview callback. A frame with a readable code must finish Qr with RESULT_OK, and handing that
 * result back to Optimus must post a qr message to the TOA page. Without the camera permission,
 * startQR must ask for it instead.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solberix.optimus.qr.Qr;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QrTest {

    /**
     * These are the preview size and also the size of every synthetic frame, so each frame holds
     * exactly one 640x480 image.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** Starts the Qr activity that startQR asked for, with its camera preview's surface made. */
    private static Qr startedQr(ShadowActivity.IntentForResult started) {
        // startQR launches Qr with request code 1, and receiveResult later routes the result back
        // to Optimus through that same launched intent.
        assertEquals(1, started.requestCode);
        return surfaceMade(Robolectric.buildActivity(Qr.class, started.intent).setup().get());
    }

    private static Qr surfaceMade(Qr qr) {
        // The camera's SurfaceView is the first child of the cameraPreview container. Emitting
        // surfaceChanged on its fake holder plays the system's part of creating the surface, at
        // the same 640x480 the frames use.
        SurfaceView preview = (SurfaceView) ((ViewGroup) qr.findViewById(R.id.cameraPreview)).getChildAt(0);
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, WIDTH, HEIGHT);
        return qr;
    }

    /** A 640x480 NV21 frame: the luminance plane, then the chroma at mid grey. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds one luminance byte per pixel plus an interleaved chroma plane of half that
        // size: 640*480 = 307200, plus 153600, gives 460800 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // The whole luminance plane starts white, so a frame built without text carries no code at
        // all.
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 0x80);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // The 300x300 code is centred: rows start at (480 - 300) / 2 = 90 and columns
                    // at (640 - 300) / 2 = 170. Dark modules become luminance 0 and light ones
                    // stay white.
                    frame[(90 + y) * WIDTH + 170 + x] = code.get(x, y) ? 0 : (byte) 0xFF;
                }
            }
        }
        return frame;
    }

    @Test
    public void aScannedCodeIsPostedToTheTOAPage() throws Exception {
        Optimus optimus = Started.optimus();
        Started.js(optimus).startQR();
        ShadowActivity.IntentForResult started = shadowOf(optimus).getNextStartedActivityForResult();
        Qr qr = startedQr(started);
        // The camera comes from Qr's private field, because its shadow is the way to push frames
        // into the preview callback.
        Camera camera = ReflectionHelpers.getField(qr, "mCamera");

        // A blank frame must neither finish Qr nor stop the preview, so scanning carries on to the
        // next frame.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(qr.isFinishing());
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(frame("DECO-4471-PE"));
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        Intent result = shadowOf(qr).getResultIntent();
        // The result is delivered to Optimus by hand, as the system would do once Qr finishes.
        // lastMessage then reads what Optimus posted to the page.
        shadowOf(optimus).receiveResult(started.intent, shadowOf(qr).getResultCode(), result);

        JSONObject message = Started.lastMessage(optimus);
        assertEquals("qr", message.getString("action"));
        assertEquals("DECO-4471-PE", message.getString("qrData"));
    }

    @Test
    public void afterAPauseTheScannerReadsAgain() throws Exception {
        Optimus optimus = Started.optimus();
        Started.js(optimus).startQR();
        ActivityController<Qr> controller = Robolectric.buildActivity(Qr.class,
                shadowOf(optimus).getNextStartedActivityForResult().intent).setup();
        // The activity is paused and resumed before the surface is made, which checks that the
        // camera Qr holds after resuming still receives frames.
        Qr qr = surfaceMade(controller.pause().resume().get());

        Camera camera = ReflectionHelpers.getField(qr, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame("DECO-4471-PE"));
        assertTrue(qr.isFinishing());
        // The scanned text travels in the SCAN_RESULT extra of the result intent.
        assertEquals("DECO-4471-PE", shadowOf(qr).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void withoutTheCameraPermissionStartQRRequestsIt() {
        Optimus optimus = Started.optimus();
        // Started.optimus granted all start permissions, and only CAMERA is taken back here, so
        // the request checked below concerns it alone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        Started.js(optimus).startQR();

        // only the host's permission dialog starts, no Qr
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(optimus).getNextStartedActivity().getAction());
        assertNull(shadowOf(optimus).getNextStartedActivity());
        assertEquals(Manifest.permission.CAMERA, shadowOf(optimus).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 5 marks startQR's camera request, distinct from the 87 that Optimus uses
        // for its startup request.
        assertEquals(5, shadowOf(optimus).getLastRequestedPermission().requestCode);
    }
}
