/*
 * Drives a Bluetooth measurement end to end under Robolectric. bondDecoder starts the app and
 * bonds one shadow device, and start launches a measurement through the page interface and joins a
 * decoder object to the driver's RFCOMM socket streams. awaitStatus then polls getBluetoothInfo
 * until the run ends. bondDecoder must run before start, because start uses the js field that
 * bondDecoder sets. Progress text builds up in one StringBuilder per test instance, so each search
 * sees everything reported so far in that test.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solberix.optimus.stubs.DecoderStandIn;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * The bonded device's address also goes into the startBluetooth argument and into the expected
     * getPairedDevices JSON, so all three must match.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * These ids are handed to the decoder, and the tests expect getTransponders to return them as
     * decimal strings, as String.valueOf gives them.
     */
    private static final long CAM_ID = 0x0102030405L;
    private static final long RX_ID = 0x0A0B0C0D0EL;

    private JSInterface js;
    private final StringBuilder progress = new StringBuilder();

    /** Started Optimus with the adapter on and a bonded FireFly decoder. */
    private void bondDecoder() {
        js = Started.js(Started.optimus());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled and the device bonded; with neither, startBluetooth answers
        // "0", as the last test shows.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("FireFly 3");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Starts a measurement and joins the decoder to the RFCOMM socket that it opens. */
    private void start(int protocol, DecoderStandIn decoder) throws Exception {
        // Protocol 1 gets one transponder and any other protocol gets two. The array becomes the
        // sixth element of the argument, so start(2, ...) sends
        // [2,"<address>",0,0,0,[{"nTxp":3,...},{"nTxp":5,...}]].
        String transponders = protocol == 1 ? "[{\"nTxp\":7,\"region\":1}]"
                : "[{\"nTxp\":3,\"region\":1},{\"nTxp\":5,\"region\":1}]";
        // The test expects "9" as the reply to a measurement that starts.
        assertEquals("9", js.startBluetooth("[" + protocol + ",\"" + ADDRESS + "\",0,0,0," + transponders + "]"));
        // Reads private fields by name, first btPlug's bDriver and then its bSocket, so renaming
        // either field breaks these tests.
        Object driver = ReflectionHelpers.getField(ReflectionHelpers.getField(js, "btPlug"), "bDriver");
        BluetoothSocket[] socket = new BluetoothSocket[1];
        // The socket appears on another thread, so the test polls for up to 5000 ms until the
        // field is set; the one-element array lets the lambda hand the socket out.
        Started.await(() -> (socket[0] = ReflectionHelpers.getField(driver, "bSocket")) != null, 5000);
        // The decoder reads what the app writes through the socket's output sink and answers
        // through its input feeder.
        decoder.connect(shadowOf(socket[0]).getOutputStreamSink(), shadowOf(socket[0]).getInputStreamFeeder());
    }

    /** Polls getBluetoothInfo, keeping its progress lines, until the status is no longer 3 (measuring). */
    private int awaitStatus(String untilProgress) throws Exception {
        // Polls every 100 ms for up to 40 seconds. A reply with no status is read as 3, so it
        // keeps the loop waiting.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            JSONObject info = new JSONObject(js.getBluetoothInfo());
            // optString gives an empty string when buffer is missing, so such a poll adds nothing;
            // each poll's buffer is appended in order.
            progress.append(info.optString("buffer"));
            int status = info.optInt("status", 3);
            // untilProgress lets a test stop while the run is still going: awaitStatus("Conectando
            // TXP 3") returns 3 once that text has appeared.
            if (status != 3 || (untilProgress != null && progress.indexOf(untilProgress) >= 0)) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no end of the measurement: " + progress);
    }

    @Test
    public void anLxMeasurementGivesTheDecodersQualitiesAndIds() throws Exception {
        bondDecoder();
        assertEquals("[{\"deviceName\":\"FireFly 3\",\"deviceAddress\":\"" + ADDRESS + "\"}]", js.getPairedDevices());
        // transponder 5 has no signal (0xFF): the valid reading of 3 still makes a result
        start(2, new DecoderStandIn(DecoderStandIn.Family.LX, CAM_ID, RX_ID, Map.of(3, 71, 5, 0xFF)));

        assertEquals(1, awaitStatus(null));
        // The progress must show the download, the tuning of transponder 3 and its raw quality 71,
        // in that order.
        assertTrue(progress.toString(), progress.indexOf("BAJADA: 1\nConectando TXP 3...\nTXP: 3  SQF: 71\n") >= 0);
        JSONObject bajada = new JSONObject(js.getTransponders()).getJSONObject("bajada0");
        // The 0xFF reading of transponder 5 is expected as "-1" in listaSqf, while 71 stays as
        // given.
        assertEquals("[{\"nTxp\":3,\"value\":\"71\"},{\"nTxp\":5,\"value\":\"-1\"}]", bajada.getJSONArray("listaSqf").toString());
        assertEquals(String.valueOf(CAM_ID), bajada.getString("camId"));
        assertEquals(String.valueOf(RX_ID), bajada.getString("rxId"));
    }

    @Test
    public void aGLA2MeasurementWorksToo() throws Exception {
        bondDecoder();
        start(1, new DecoderStandIn(DecoderStandIn.Family.GLA2, CAM_ID, 0, Map.of(7, 55)));

        assertEquals(1, awaitStatus(null));
        JSONObject bajada = new JSONObject(js.getTransponders()).getJSONObject("bajada0");
        assertEquals("[{\"nTxp\":7,\"value\":\"55\"}]", bajada.getJSONArray("listaSqf").toString());
        assertEquals(String.valueOf(CAM_ID), bajada.getString("camId"));
    }

    @Test
    public void aDecoderOfAnotherModelEndsWithStatus5() throws Exception {
        bondDecoder();
        // A GLA2-family decoder is used while protocol 2 is requested; the test expects this
        // mismatch to end with status 5.
        start(2, new DecoderStandIn(DecoderStandIn.Family.GLA2, CAM_ID, 0, Map.of()));

        assertEquals(5, awaitStatus(null));
    }

    @Test
    public void stopBluetoothCancelsTheMeasurement() throws Exception {
        bondDecoder();
        start(2, new DecoderStandIn(DecoderStandIn.Family.LX, CAM_ID, RX_ID, Map.of(3, 71)));
        // Waits until the first transponder is being tuned, so the stop lands in the middle of the
        // run.
        assertEquals(3, awaitStatus("Conectando TXP 3"));

        // a reply that still arrives after the stop must not crash the reading thread
        assertEquals(List.of(), Started.crashesDuring(() -> {
            assertEquals("Ok", js.stopBluetooth());
            assertEquals(4, awaitStatus(null));
        }));
    }

    @Test
    public void withoutABondedDecoderNothingStarts() {
        js = Started.js(Started.optimus());
        // No adapter is set up here, so nothing is bonded; a one-element argument is enough to get
        // the "0" reply.
        assertEquals("0", js.startBluetooth("[2]"));
    }
}
