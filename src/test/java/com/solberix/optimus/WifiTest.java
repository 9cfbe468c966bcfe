/*
 * Checks the bridge's Wi-Fi calls against the shadow WifiManager: isConnected, then scanWiFi with
 * its network list and password dialogs, then connectToModem. Each call posts a JSON message whose
 * secondAction tells which call answered. A custom shadow makes disconnect report success, so
 * joining the modem while on another network can be tested.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    /**
     * This is the service object that the app reaches through the application, so changing its
     * shadow's state changes what the app sees.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    /**
     * Only SSID and capabilities are set, and the capabilities string carries the security flags,
     * such as WPA2-PSK.
     */
    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void isConnectedPostsWhetherAnAssociatedNetworkIsThere() throws Exception {
        Optimus optimus = Started.optimus();
        wifi.setWifiEnabled(true);
        Started.js(optimus).isConnected();
        JSONObject message = Started.lastMessage(optimus);
        // With Wi-Fi on but no connection info set, result is false. secondAction "1" is what
        // isConnected posts.
        assertFalse(message.getBoolean("result"));
        assertEquals("1", message.getString("secondAction"));

        // Once connection info with SSID Modem-4471 and network id 3 is set, isConnected must
        // report true.
        shadowOf(wifi).setConnectionInfo(connection("Modem-4471", 3));
        Started.js(optimus).isConnected();
        assertTrue(Started.lastMessage(optimus).getBoolean("result"));
    }

    @Test
    public void aScanOffersEachNetworkOnceAndASecuredOneAsksItsPassword() throws Exception {
        Optimus optimus = Started.optimus();
        // The modem appears twice in the scan, and the list checked below must show it once, in
        // first-seen order, beside the open network.
        shadowOf(wifi).setScanResults(Arrays.asList(network("Modem-4471", "[WPA2-PSK-CCMP][ESS]"),
                network("Cafe", "[ESS]"), network("Modem-4471", "[WPA2-PSK-CCMP][ESS]")));

        Started.js(optimus).scanWiFi();
        Started.idle();

        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Redes Wi-Fi disponibles", shadowOf(list).getTitle().toString());
        assertEquals(Arrays.asList("Modem-4471", "Cafe"), Arrays.asList(shadowOf(list).getItems()));
        // Picking the WPA2 network opens a second dialog for its password, and that dialog's view
        // is the EditText typed into.
        shadowOf(list).clickOnItem(0);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contraseña:", shadowOf(password).getTitle().toString());
        ((EditText) shadowOf(password).getView()).setText("clave-2024");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        JSONObject message = Started.lastMessage(optimus);
        assertEquals("10", message.getString("secondAction"));
        // The chosen network comes back as networkData with its SSID, the typed password and type
        // 1 for this WPA2 network. secondAction "10" is what the scan posts.
        assertEquals("{\"ssID\":\"Modem-4471\",\"pass\":\"clave-2024\",\"type\":1}", message.getJSONObject("networkData").toString());
    }

    private static WifiInfo connection(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        return info;
    }

    /** The phone's Wi-Fi service, which lets go of the current network when asked to. */
    @Implements(WifiManager.class)
    public static class DisconnectingWifiManager extends ShadowWifiManager {
        /**
         * disconnect returns true, so a call to it from the app counts as success while the rest
         * of the shadow keeps its usual behaviour.
         */
        @Implementation
        protected boolean disconnect() {
            return true;
        }
    }

    @Test
    @Config(shadows = DisconnectingWifiManager.class)
    public void connectToModemWhileOnAnotherNetworkJoinsTheModem() throws Exception {
        Optimus optimus = Started.optimus();
        // The phone starts on the open network, so connectToModem has to move it onto the modem.
        shadowOf(wifi).setConnectionInfo(connection("Cafe", 3));

        Started.js(optimus).connectToModem("Modem-4471", "clave", 1);

        // The SSID reads back wrapped in double quotes, the form the connection info uses for a
        // text SSID.
        assertEquals("\"Modem-4471\"", wifi.getConnectionInfo().getSSID());
        JSONObject message = Started.lastMessage(optimus);
        assertTrue(message.getBoolean("result"));
        assertEquals("2", message.getString("secondAction"));
    }

    @Test
    public void connectToModemWithAnUnknownTypePostsFalse() throws Exception {
        Optimus optimus = Started.optimus();
        // Type 7 is not one the bridge accepts, so it posts result false, still with secondAction
        // "2" as in the successful join.
        Started.js(optimus).connectToModem("Modem-4471", "clave", 7);
        JSONObject message = Started.lastMessage(optimus);
        assertFalse(message.getBoolean("result"));
        assertEquals("2", message.getString("secondAction"));
    }
}
