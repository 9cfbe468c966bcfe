/*
 * Exercises what the page can ask of the native side through JSInterface and through the TOA web
 * view's clients: toasts, dialogs, the back key, confirm and file-chooser prompts, the daily log,
 * notifications and reporting. Each test starts its own Optimus and reads the results from
 * Robolectric shadows. Calls whose effects are posted to the main thread are followed by
 * Started.idle, so those effects exist before the assertions run.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageUiTest {

    @Test
    public void toastKindsAndDurations() {
        JSInterface js = Started.js(Started.optimus());
        // Each pair holds a toast kind and its expected Toast duration, where 1 is LENGTH_LONG and
        // 0 is LENGTH_SHORT, so warning and info are long and success is short.
        String[][] cases = {{"warning", "1"}, {"success", "0"}, {"info", "1"}};
        for (String[] kind : cases) {
            js.showToast(kind[0], "Orden 4471");
            // The kind serves as the assertion message, so a failure names its case.
            assertEquals(kind[0], Integer.parseInt(kind[1]), ShadowToast.getLatestToast().getDuration());
        }
        // makeToast with 1 is expected to be long, and with 3, any other value here, short.
        js.makeToast("Guardado", 1);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        js.makeToast("Guardado", 3);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertEquals("Guardado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressAndOkDialogs() {
        JSInterface js = Started.js(Started.optimus());
        js.showProgressDialog("Enviando", "Espere");
        // The dialog is shown through the main looper, so it exists only after idling.
        Started.idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog must not be cancelable by the user.
        assertFalse(shadowOf(progress).isCancelable());

        // The same dialog is updated in place, so the reference taken above is checked again.
        js.changeMsgProgressDialog("Recibiendo", "Casi listo");
        Started.idle();
        assertEquals("Recibiendo", shadowOf(progress).getTitle().toString());
        assertEquals("Casi listo", shadowOf(progress).getMessage().toString());
        js.hideProgressDialog();
        Started.idle();
        assertFalse(progress.isShowing());

        // No idle is needed here: the ok dialog must already be the latest alert when showOkDialog
        // returns.
        js.showOkDialog("Orden cerrada", "Aviso");
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aviso", shadowOf(ok).getTitle().toString());
        assertEquals("Orden cerrada", shadowOf(ok).getMessage().toString());
    }

    @Test
    public void theBackKeyIsPostedAndTheBackButtonCanBeHidden() throws Exception {
        Optimus optimus = Started.optimus();
        // The key listener is kept privately inside the View, so it is read from mListenerInfo by
        // reflection and called directly with a back-key release.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(Started.toaView(optimus), "mListenerInfo"), "mOnKeyListener");
        keys.onKey(Started.toaView(optimus), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key must reach the page as a message whose action is back.
        assertEquals("back", Started.lastMessage(optimus).getString("action"));

        Started.js(optimus).removeTOABackBtn();
        Started.idle();
        // Hiding the button is expected as an evaluated javascript: URL that sets display to none
        // on the element with id back-button.
        assertEquals("javascript:document.getElementById('back-button').style.display = 'none';",
                shadowOf(Started.toaView(optimus)).getLastEvaluatedJavascript());
    }

    @Test
    public void aConfirmIsAnsweredWithGuardarOrDescartar() {
        Optimus optimus = Started.optimus();
        WebChromeClient client = shadowOf(Started.toaView(optimus)).getWebChromeClient();
        List<Boolean> confirmed = new ArrayList<>();
        // The receiver records each result passed to it, so after the positive button the list
        // must hold exactly one true.
        JsResult saved = new JsResult(result -> confirmed.add(result.getResult()));
        client.onJsConfirm(Started.toaView(optimus), "http://localhost:8060/", "¿Guardar cambios?", saved);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is labelled Guardar and the negative button Descartar.
        assertEquals("Guardar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Started.idle();
        assertEquals(List.of(true), confirmed);

        JsResult discarded = new JsResult(result -> confirmed.add(result.getResult()));
        client.onJsConfirm(Started.toaView(optimus), "http://localhost:8060/", "¿Guardar cambios?", discarded);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Descartar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Started.idle();
        // Descartar must cancel the result, and since the list still holds only the first true,
        // the receiver got nothing new from this prompt.
        assertTrue(shadowOf(discarded).wasCancelled());
        assertEquals(List.of(true), confirmed);
    }

    @Test
    public void theFileChooserHandsTheChosenImageToThePage() {
        Optimus optimus = Started.optimus();
        // With Started.cameraApp in place, the chooser's initial intents are expected to begin
        // with an image-capture intent.
        Started.cameraApp(optimus);
        WebChromeClient client = shadowOf(Started.toaView(optimus)).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();

        // chosen::add serves as the ValueCallback<Uri[]>, and the chooser params are passed as
        // null.
        client.onShowFileChooser(Started.toaView(optimus), chosen::add, null);
        Intent chooser = shadowOf(optimus).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent[] camerasToo = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camerasToo[0].getAction());
        Uri image = Uri.parse("content://media/external/images/media/31");
        // The URI in the result intent's data must reach the page as the only element of the
        // array.
        shadowOf(optimus).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, chosen.get(0)[0]);

        client.onShowFileChooser(Started.toaView(optimus), chosen::add, null);
        shadowOf(optimus).receiveResult(shadowOf(optimus).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser must still answer the callback, with null, so the page is not left
        // waiting.
        assertNull(chosen.get(1));
    }

    @Test
    public void persistLoggWritesTodaysLog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Started.js(Started.optimus()).persistLogg(" - 3 [TOA]: orden 4471 cerrada");
        // The log file is named after today's date, in yyyy-MM-dd form, under ZENIT.
        File log = new File(Environment.getExternalStorageDirectory(),
                "ZENIT/debugZenit_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        List<String> lines = Files.readAllLines(log.toPath());
        // Each line must start with a timestamp to the millisecond, whose last part is joined by a
        // colon, followed by the text exactly as passed, which here begins with its own " - ".
        assertTrue(lines.get(lines.size() - 1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} - 3 \\[TOA\\]: orden 4471 cerrada"));
    }

    @Test
    public void aNotificationIsPostedOnTheOptimusChannel() {
        Optimus optimus = Started.optimus();
        Started.js(optimus).showNotification("Nueva orden", "Orden 4471 asignada para hoy");
        NotificationManager manager = (NotificationManager) optimus.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification must use optimus_channel and the launcher's round icon, with the full
        // body as big text.
        assertEquals("optimus_channel", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher_round, notification.getSmallIcon().getResId());
        assertEquals("Nueva orden", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Orden 4471 asignada para hoy", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    /** Whether the Android log holds this line. */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void reporting() {
        Optimus optimus = Started.optimus();
        JSInterface js = Started.js(optimus);
        // without a google-services config the real SDK collects nothing and shows nothing more
        assertSame(FirebaseAnalytics.getInstance(optimus), optimus.mFirebaseAnalytics);
        js.firebaseLogEvent("{\"cierre_orden\":{\"orden\":\"4471\"}}");
        // The event JSON must be logged as received, under the JSI.firebaseLogEvent tag.
        assertTrue(logged("JSI.firebaseLogEvent", "logging Event: {\"cierre_orden\":{\"orden\":\"4471\"}}"));
        try {
            // Malformed JSON must surface as Gson's JsonSyntaxException from firebaseLogEvent
            // rather than being swallowed.
            js.firebaseLogEvent("{\"cierre_orden\":");
            throw new AssertionError("malformed JSON was taken");
        } catch (JsonSyntaxException expected) {
            // the page gets the error
        }

        js.crashlyticsSetString("tecnico", "T-220");
        // crashlyticsSetString is checked only through the "key = value" line it logs under the
        // Crashlytics tag.
        assertTrue(logged("Crashlytics", "tecnico = T-220"));
    }
}
