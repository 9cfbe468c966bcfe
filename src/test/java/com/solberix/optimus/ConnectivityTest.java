/*
 * Checks how the app reacts to its online probe. Each test points the probe at a local
 * ServerSocket through the optimus.online.port property, with the socket either listening or
 * already closed, and then checks which views are attached. The After method puts back the value
 * read when the instance was created, so one test's port does not carry into the next.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    /**
     * Captured when the instance is created, before listener rewrites the property.
     */
    private final String defaultPort = System.getProperty("optimus.online.port");

    @After
    public void probeTheDefaultPortAgain() {
        System.setProperty("optimus.online.port", defaultPort);
    }

    /** The online probe's peer: a listener on this machine, on the port the probe is set to. */
    private static ServerSocket listener(int port) throws Exception {
        // Port 0 lets the system pick a free port, and getLocalPort gives the real one, which is
        // the value the property receives.
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        System.setProperty("optimus.online.port", String.valueOf(server.getLocalPort()));
        return server;
    }

    @Test
    public void onlineKeepsTheTOAView() throws Exception {
        Optimus optimus = Started.optimus();
        try (ServerSocket server = listener(0)) {
            assertTrue(Started.js(optimus).checkConnection());
        }
        assertNotNull(Started.toaView(optimus).getParent());
    }

    @Test
    public void offlineInAirplaneModeShowsWhatToDoUntilTheConnectionIsBack() throws Exception {
        Optimus optimus = Started.optimus();
        int port;
        // The listener is opened only to learn a free port and is closed at once, so nothing
        // answers the probe until that same port is listened on again below.
        try (ServerSocket server = listener(0)) {
            port = server.getLocalPort();
        }
        // Airplane mode on with no listener is the case where the test expects the instruction
        // text to replace the TOA view.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);

        assertFalse(Started.js(optimus).checkConnection());
        assertNull(Started.toaView(optimus).getParent());
        TextView actions = ReflectionHelpers.getField(optimus, "textView");
        assertNotNull(actions.getParent());
        assertEquals("Por favor desactiva modo avión para usar Optimus\n\n", actions.getText().toString());

        try (ServerSocket server = listener(port)) {
            // Advancing the main looper by one second lets delayed main-thread work run; the await
            // then allows up to 5000 ms for the TOA view to be attached again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Started.await(() -> Started.toaView(optimus).getParent() != null, 5000);
        }
        assertNotNull(Started.toaView(optimus).getParent());
        assertNull(actions.getParent());
    }

    @Test
    public void offlineWithRN15ActiveKeepsTheTOAView() throws Exception {
        Optimus optimus = Started.optimus();
        try (ServerSocket server = listener(0)) {
            // closed again: nobody listens on the probe's port
        }
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // With RN15 active, the test expects the TOA view to stay attached even though
        // checkConnection returns false.
        Started.js(optimus).setIsRN15Active(true);

        assertFalse(Started.js(optimus).checkConnection());
        assertNotNull(Started.toaView(optimus).getParent());
    }

    @Test
    public void theVersionAndTheOfflineTables() throws Exception {
        JSInterface js = Started.js(Started.optimus());
        assertEquals(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.solberix.optimus", 0).versionCode, js.getVersion());
        // The package's versionCode must equal both getVersion and 40300.
        assertEquals(40300, js.getVersion());
        // getOfflineTables must return android/assets/mt.json exactly, read as UTF-8 with a path
        // relative to the project root.
        assertEquals(new String(Files.readAllBytes(Paths.get("android/assets/mt.json")), StandardCharsets.UTF_8),
                js.getOfflineTables());
    }
}
