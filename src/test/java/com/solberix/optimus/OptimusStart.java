package com.solberix.optimus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts Optimus under Robolectric, its host here: the launcher activity is created from the
 * manifest with the permissions a user grants, driven to resumed, and what the screen shows
 * is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class OptimusStart {

    @Test
    public void start() {
        Optimus optimus = Started.optimus();
        print(optimus.getWindow().getDecorView());
        // The latest dialog can be null or already dismissed, so only one still showing is
        // printed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
    }

    /**
     * The view tree is walked depth-first. Only WebViews are printed, with their visibility and
     * last loaded URL; all other leaf views are skipped.
     */
    private static void print(View view) {
        if (view instanceof WebView) {
            System.out.println(view.getClass().getSimpleName() + (view.getVisibility() == View.VISIBLE ? " (shown): " : " (hidden): ")
                    + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
