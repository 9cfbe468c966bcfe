package com.solberix.optimus.cam;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Vista con la imagen previa de la camara: cuando la superficie existe muestra en ella la
 * imagen previa, entrega cada cuadro al callback y enfoca; al destruirse la detiene.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    /**
     * The view only stops the preview and never releases the camera; whoever passes it in owns it.
     * Registering as the holder's callback is what makes the surface events below reach this
     * class.
     */
    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // la imagen previa inicia en surfaceChanged, que sigue con el tamaño de la superficie
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // surfaceChanged can run again when the size changes, and the preview must be stopped
            // before the display is replaced.
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // autoFocus works only while the preview runs, so it must stay after startPreview.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            // A failure here is only logged, so no frames reach the callback.
            Log.e("CameraPreview", "Error al iniciar la imagen previa", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // la camara ya fue liberada por la actividad
        }
    }
}
