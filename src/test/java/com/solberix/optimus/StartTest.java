/*
 * Checks what Optimus does at startup. With the start permissions granted, it loads the TOA page
 * into a visible WebView and a bundled native page into a hidden second one. It keeps only the
 * TOA's own links inside the view that carries the bridge. Without the permissions, it asks for
 * them and explains a refusal in a dialog.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withThePermissionsTheTOAViewLoadsToaUrlAndCordovaNativeHtml() {
        Optimus optimus = Started.optimus();

        // The TOA page is served from localhost port 8060, and its view is the one shown. The
        // second view loads an asset from the app and stays GONE.
        assertEquals("http://localhost:8060/index.html", shadowOf(Started.toaView(optimus)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, Started.toaView(optimus).getVisibility());
        assertEquals("file:///android_asset/www/native.html", shadowOf(Started.cordovaView(optimus)).getLastLoadedUrl());
        assertEquals(View.GONE, Started.cordovaView(optimus).getVisibility());
    }

    @Test
    public void onlyTheTOAsOwnLinksStayInTheViewWithTheBridge() {
        Optimus optimus = Started.optimus();
        WebView toaView = Started.toaView(optimus);
        WebViewClient client = shadowOf(toaView).getWebViewClient();

        // Returning false lets the WebView load a same-origin link itself, so the page keeps its
        // JavaScript bridge. A foreign link returns true and is handed to another app as
        // ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(toaView, "http://localhost:8060/orden.html"));
        assertTrue(client.shouldOverrideUrlLoading(toaView, "https://otro.example/pagina"));
        Intent opened = shadowOf(optimus).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://otro.example/pagina", opened.getDataString());
    }

    @Test
    public void withoutThemTheyAreRequestedAndADenialShowsWhy() {
        // The activity is built without Started.optimus, so no permission is granted and startup
        // must request them.
        Optimus optimus = Robolectric.buildActivity(Optimus.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(optimus).getLastRequestedPermission();
        // 87 is the startup request code, and the request asks for the same three permissions that
        // Started grants.
        assertEquals(87, request.requestCode);
        assertArrayEquals(Started.START_PERMISSIONS, request.requestedPermissions);

        // The result is fed back by hand with all three permissions denied, as the system dialog
        // would answer.
        optimus.onRequestPermissionsResult(87, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Optimus plus usa la camara para leer QR y finalizar.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
