/*
 * Covers the dump that makeZip builds. With uploadOptimusDump as the second argument, the zip goes
 * to a DumpBackend that stores each upload in a temporary folder; with shareOptimusDump, it is
 * offered through a chooser. The Before method mounts external storage so the ZENIT folder can be
 * written, then starts the app and the backend. The After method stops the backend, which listens
 * on DumpBackend.PORT.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.solberix.optimus.stubs.DumpBackend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DumpTest {

    /**
     * Each uploaded dump lands here as one file, so the file count tells how many uploads arrived.
     */
    @Rule
    public TemporaryFolder stored = new TemporaryFolder();
    private DumpBackend backend;
    private Optimus optimus;

    @Before
    public void startWithTheLogFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        optimus = Started.optimus();
        backend = new DumpBackend(DumpBackend.PORT, stored.getRoot());
    }

    @After
    public void stopTheBackend() {
        backend.stop();
    }

    private AlertDialog awaitDialog() throws Exception {
        // The upload finishes away from the test thread, so the test waits up to 10 seconds for
        // the result dialog.
        Started.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static File zenit() {
        return new File(Environment.getExternalStorageDirectory(), "ZENIT");
    }

    @Test
    public void anUploadedDumpHoldsTheLogTheScreenshotAndTheReport() throws Exception {
        // The token is set before makeZip; without one, the next test expects an Error dialog and
        // no stored file.
        Started.js(optimus).setOptimusToken("token-220");
        Started.js(optimus).makeZip("ESB orden 4471: OK", "uploadOptimusDump");

        AlertDialog dialog = awaitDialog();
        assertEquals("Exito", shadowOf(dialog).getTitle().toString());
        File[] dumps = stored.getRoot().listFiles();
        assertEquals(1, dumps.length);
        // The stored file's name without .zip is the tracking number that the dialog must show.
        String ticket = dumps[0].getName().replace(".zip", "");
        assertEquals("Se subio el archivo dump correctamente. Nro de seguimiento: " + ticket, shadowOf(dialog).getMessage().toString());
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(dumps[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // names that shared storage takes: no colons or spaces
                assertFalse(entry.getName(), entry.getName().matches(".*[: ].*"));
                // The greedy regex removes everything from the first underscore followed by a
                // digit up to the last dot, so debugZenit_1x.log becomes debugZenit_.log and the
                // keys do not depend on the variable part of the name.
                entries.put(entry.getName().replaceAll("_\\d.*\\.", "_."),
                        new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Set.of("debugZenit_.log", "debugZenit_.jpg", "ESBInteractions.txt"), entries.keySet());
        assertEquals("ESB orden 4471: OK\n", entries.get("ESBInteractions.txt"));
        // Decoding as UTF-8 turns each invalid byte into U+FFFD: FF is never valid, and D8 is not
        // followed by a continuation byte, which gives three replacement characters.
        assertTrue(entries.get("debugZenit_.jpg").startsWith("\uFFFD\uFFFD\uFFFD")); // JPEG's FF D8 FF
        // After zipping, the report file is expected to be gone from the ZENIT folder.
        assertFalse(new File(zenit(), "ESBInteractions.txt").exists());
    }

    @Test
    public void withoutATokenTheUploadFails() throws Exception {
        Started.js(optimus).makeZip("ESB orden 4471: OK", "uploadOptimusDump");

        assertEquals("Error", shadowOf(awaitDialog()).getTitle().toString());
        assertEquals(0, stored.getRoot().listFiles().length);
    }

    @Test
    public void aSharedDumpIsOfferedThroughTheFileProviderAndDeletedAfterwards() throws Exception {
        Started.js(optimus).makeZip("ESB orden 4471: OK", "shareOptimusDump");

        // Sharing starts the chooser for a result, and the intent it wraps carries the zip's
        // content URI as EXTRA_STREAM.
        Intent chooser = shadowOf(optimus).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri zip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mydomain.fileprovider", zip.getAuthority());
        // The URI's last segment is the file name inside ZENIT, which is how the test finds the
        // file on disk.
        File file = new File(zenit(), zip.getLastPathSegment());
        assertTrue(file.getName().startsWith("optimusDump_") && file.exists());

        // Delivering the chooser's result is the step the test expects to delete the shared file.
        shadowOf(optimus).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(file.exists());
    }
}
