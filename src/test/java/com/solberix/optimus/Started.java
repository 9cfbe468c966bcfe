package com.solberix.optimus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Optimus started as the app starts, and what the tests read from its TOA view. */
final class Started {

    /**
     * The order matters, because StartTest compares the requested array with assertArrayEquals.
     */
    static final String[] START_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Started() {
    }

    /** Starts Optimus with the start permissions and the given ones granted. */
    static Optimus optimus(String... more) {
        // Permissions are granted before the activity is built, because Optimus asks for them
        // while it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(START_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(more);
        Optimus optimus = Robolectric.buildActivity(Optimus.class).setup().get();
        // Running the work posted during start lets tests read the views and bridge straight away.
        idle();
        return optimus;
    }

    /** A camera app on the phone, answering MediaStore.ACTION_IMAGE_CAPTURE. */
    static void cameraApp(Optimus optimus) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(optimus.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    static WebView toaView(Optimus optimus) {
        // The field names are read by reflection, so renaming a field in Optimus breaks every
        // test.
        return ReflectionHelpers.getField(optimus, "toaView");
    }

    static WebView cordovaView(Optimus optimus) {
        return ReflectionHelpers.getField(optimus, "optView");
    }

    /** The bridge the TOA page calls. */
    static JSInterface js(Optimus optimus) {
        // This name must match the name the app registers the bridge under.
        return (JSInterface) shadowOf(toaView(optimus)).getJavascriptInterface("JSInterface");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message posted to the TOA page's iframe. */
    static JSONObject lastMessage(Optimus optimus) throws Exception {
        idle();
        // This is null, and the substring below throws, if the page has not been sent any script
        // yet.
        String script = shadowOf(toaView(optimus)).getLastEvaluatedJavascript();
        // For ...postMessage('{"a":1}', '*') this yields the quoted literal '{"a":1}'. The 12 is
        // the length of "postMessage(", and lastIndexOf keeps a ", '*')" inside the message from
        // cutting it short.
        String quoted = script.substring(script.indexOf("postMessage(") + 12, script.lastIndexOf(", '*')"));
        // JSONTokener reads the quoted literal as a String, which is then parsed as the JSON
        // message.
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    /** Something the test does that may throw. */
    interface Step {
        void run() throws Exception;
    }

    /** What the app's threads threw uncaught, and so would crash it on a phone, while the step ran. */
    static List<Throwable> crashesDuring(Step step) throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches uncaught exceptions from any thread. It is restored in
        // finally even when the step throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            step.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return crashes;
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // On timeout this returns without failing, and the caller's next assertion reports the
        // failure.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }
}
