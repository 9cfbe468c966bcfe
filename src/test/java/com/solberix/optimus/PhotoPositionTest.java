/*
 * Follows a photo request and a position request across the two web views. The page calls
 * JSInterface, which shows the Cordova view and runs a script in it; the Cordova Camera plugin
 * takes the picture through a camera activity; and returnPhoto or returnPosition hand the result
 * back. Each result is read as the last message posted to the page. The photo test also checks
 * that the returned JPEG stays within a byte limit and that a noisy photo keeps its size. A
 * separate test checks that a missing camera permission leads to a permission request.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoPositionTest {

    @Test
    public void aFullSizeCameraPhotoComesBackFromTheCordovaPluginUnderTheLimit() throws Exception {
        // This test starts with READ_EXTERNAL_STORAGE granted in addition to the defaults.
        Optimus optimus = Started.optimus(Manifest.permission.READ_EXTERNAL_STORAGE);
        Started.cameraApp(optimus);
        CordovaWebView appView = ReflectionHelpers.getField(optimus, "appView");

        Started.js(optimus).takePicture();
        Started.idle();
        // takePicture swaps the views, making the Cordova view visible and the TOA view gone until
        // the photo comes back.
        assertEquals(View.VISIBLE, Started.cordovaView(optimus).getVisibility());
        assertEquals(View.GONE, Started.toaView(optimus).getVisibility());
        assertEquals("javascript:takePhoto();", shadowOf(Started.cordovaView(optimus)).getLastLoadedUrl());

        // The bridge's part of takePhoto(), with the arguments native.html passes
        String page = new String(optimus.getAssets().open("www/native.html").readAllBytes(), StandardCharsets.UTF_8);
        // The arguments are taken from native.html itself, so the plugin runs with what the page
        // passes; the captured group is the JSON array after 'takePicture'.
        Matcher args = Pattern.compile("'takePicture', (\\[.*])").matcher(page);
        assertTrue(args.find());
        List<PluginResult> results = new ArrayList<>();
        // The callback keeps every PluginResult, and the last one carries the path later given to
        // returnPhoto.
        appView.getPluginManager().getPlugin("Camera").execute("takePicture", new JSONArray(args.group(1)),
                new CallbackContext("Camera1", appView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        results.add(result);
                    }
                });

        // The camera app writes a full-size photo where the plugin asked for it
        IntentForResult capture = shadowOf(optimus).getNextStartedActivityForResult();
        assertEquals(Optimus.CAMERA_CODE, capture.requestCode);
        int[] pixels = new int[3264 * 2448];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            // Builds a diagonal gradient with a little seeded noise. For pixel i, with x = i %
            // 3264 and y = i / 3264, the grey level is (x + y) / 28 plus 0 to 31, and multiplying
            // by 0x10101 copies it into red, green and blue. The largest value, (3263 + 2447) / 28
            // + 31 = 203 + 31 = 234, stays below 256.
            pixels[i] = 0xFF000000 | ((i % 3264 + i / 3264) / 28 + random.nextInt(32)) * 0x10101;
        }
        // The photo is written at the plugin's EXTRA_OUTPUT URI, at full size of 3264 by 2448 and
        // JPEG quality 90.
        try (OutputStream out = optimus.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(pixels, 3264, 2448, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering the capture result lets the plugin send its final result.
        shadowOf(optimus).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Started.js(optimus).returnPhoto(results.get(results.size() - 1).getStrMessage());

        JSONObject message = Started.lastMessage(optimus);
        assertEquals("photo", message.getString("action"));
        JSONObject data = message.getJSONObject("photoData");
        byte[] jpeg = Base64.decode(data.getString("base64"), Base64.DEFAULT);
        // The returned JPEG must fit within 37888 bytes, and length must equal its decoded byte
        // count.
        assertTrue(jpeg.length <= 37888);
        assertEquals(jpeg.length, data.getLong("length"));
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // width and height must describe the returned image itself.
        assertEquals(data.getInt("width"), decoded.getWidth());
        assertEquals(data.getInt("height"), decoded.getHeight());
        assertEquals(View.VISIBLE, Started.toaView(optimus).getVisibility());

        // A path with no file behind it still posts a message, only without photoData.
        Started.js(optimus).returnPhoto("/no/such/photo.jpg");
        assertFalse(Started.lastMessage(optimus).has("photoData"));

        // A photo that no quality brings under the limit comes back at the lowest one
        File noisy = new File(optimus.getCacheDir(), "ruido.jpg");
        // A random colour in every pixel compresses poorly, which keeps this 1024 by 768 JPEG
        // large.
        int[] noise = new int[1024 * 768];
        for (int i = 0; i < noise.length; i++) {
            noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        try (OutputStream out = new FileOutputStream(noisy)) {
            Bitmap.createBitmap(noise, 1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Started.js(optimus).returnPhoto(noisy.getPath());
        data = Started.lastMessage(optimus).getJSONObject("photoData");
        // For this photo, length must equal the file's size on disk and the width must stay 1024.
        assertEquals(noisy.length(), data.getLong("length"));
        assertEquals(1024, data.getInt("width"));
    }

    @Test
    public void withoutTheCameraPermissionTakePictureRequestsIt() {
        Optimus optimus = Started.optimus();
        // CAMERA is denied after startup, so takePicture must ask for it, with request code 2.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        Started.js(optimus).takePicture();

        assertEquals(Manifest.permission.CAMERA, shadowOf(optimus).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(optimus).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aPositionGoesBackWithItsCallbackAndItsError() throws Exception {
        Optimus optimus = Started.optimus();
        Started.js(optimus).getCurrentPosition("cb-17");
        Started.idle();
        // getCurrentPosition must keep the callback id and run getLocation() in the Cordova view.
        assertEquals("javascript:getLocation();", shadowOf(Started.cordovaView(optimus)).getLastEvaluatedJavascript());

        // A null error means success: the message carries the callback id and posData, with the
        // coordinates as strings.
        Started.js(optimus).returnPosition("-12.0464", "-77.0428", "1765500000000", null);
        JSONObject message = Started.lastMessage(optimus);
        assertEquals("position", message.getString("action"));
        assertEquals("cb-17", message.getString("cb"));
        assertEquals("-77.0428", message.getJSONObject("posData").getString("longitude"));
        assertFalse(message.has("error"));

        // When only an error is passed, the message must carry that error text.
        Started.js(optimus).returnPosition(null, null, null, "User denied Geolocation");
        assertEquals("User denied Geolocation", Started.lastMessage(optimus).getString("error"));
    }
}
