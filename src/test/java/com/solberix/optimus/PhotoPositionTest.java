package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.camera.CameraLauncher;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoPositionTest {

    @Test
    public void takePictureShowsCordovaTakingThePhotoWithItsCameraPlugin() {
        Optimus optimus = Started.optimus();
        CordovaWebView appView = ReflectionHelpers.getField(optimus, "appView");
        assertTrue(appView.getPluginManager().getPlugin("Camera") instanceof CameraLauncher);

        Started.js(optimus).takePicture();
        Started.idle();

        assertEquals(View.VISIBLE, Started.cordovaView(optimus).getVisibility());
        assertEquals(View.GONE, Started.toaView(optimus).getVisibility());
        assertEquals("javascript:takePhoto();", shadowOf(Started.cordovaView(optimus)).getLastLoadedUrl());
    }

    @Test
    public void withoutTheCameraPermissionTakePictureRequestsIt() {
        Optimus optimus = Started.optimus();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        Started.js(optimus).takePicture();

        assertEquals(Manifest.permission.CAMERA, shadowOf(optimus).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(optimus).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aReturnedPhotoIsRecompressedAndPosted() throws Exception {
        Optimus optimus = Started.optimus();
        Bitmap noise = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                noise.setPixel(x, y, 0xFF000000 | (x / 16 * 40 + y / 16 * 60 + random.nextInt(24)) * 0x10101);
            }
        }
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            noise.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        assertTrue(photo.length() > 37888);

        Started.js(optimus).returnPhoto("file://" + photo.getAbsolutePath());

        JSONObject message = Started.lastMessage(optimus);
        assertEquals("photo", message.getString("action"));
        JSONObject data = message.getJSONObject("photoData");
        byte[] jpeg = Base64.decode(data.getString("base64"), Base64.DEFAULT);
        assertTrue(jpeg.length <= 37888);
        assertEquals(jpeg.length, data.getLong("length"));
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, decoded.getWidth());
        assertEquals(data.getInt("width"), decoded.getWidth());
        assertEquals(data.getInt("height"), decoded.getHeight());
        assertEquals(View.VISIBLE, Started.toaView(optimus).getVisibility());

        Started.js(optimus).returnPhoto("/no/such/photo.jpg");
        assertFalse(Started.lastMessage(optimus).has("photoData"));
    }

    @Test
    public void aPositionGoesBackWithItsCallbackAndItsError() throws Exception {
        Optimus optimus = Started.optimus();
        Started.js(optimus).getCurrentPosition("cb-17");
        Started.idle();
        assertEquals("javascript:getLocation();", shadowOf(Started.cordovaView(optimus)).getLastEvaluatedJavascript());

        Started.js(optimus).returnPosition("-12.0464", "-77.0428", "1765500000000", null);
        JSONObject message = Started.lastMessage(optimus);
        assertEquals("position", message.getString("action"));
        assertEquals("cb-17", message.getString("cb"));
        assertEquals("-77.0428", message.getJSONObject("posData").getString("longitude"));
        assertFalse(message.has("error"));

        Started.js(optimus).returnPosition(null, null, null, "User denied Geolocation");
        assertEquals("User denied Geolocation", Started.lastMessage(optimus).getString("error"));
    }
}
