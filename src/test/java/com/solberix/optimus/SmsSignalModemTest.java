/*
 * Checks the bridge's SMS, signal and modem calls from the TOA page's side. Each call, or each
 * radio broadcast it waits for, must end in a JSON message posted to the page, which the tests
 * read back with Started.lastMessage. Sends are answered by replaying each send's sent intent as
 * an ordered broadcast with a chosen result code. Incoming SMS arrive as SMS_RECEIVED broadcasts
 * carrying hand-built PDUs, the signal comes from the shadow telephony manager, and the modem is a
 * local HTTP server that the test starts and stops.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmsSignalModemTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The SMS that the app handed to the radio last. */
    private static ShadowSmsManager.TextSmsParams lastSent() {
        // The shadow SmsManager keeps the latest send as "last". A test that needs an earlier send
        // must take it before calling sendSMS again, as the two-send case does with first.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The radio's answer to a sent SMS: the broadcast of its sent intent, carrying its result code. */
    private void smsSent(ShadowSmsManager.TextSmsParams sent, int resultCode) {
        // An ordered broadcast is used because it can carry an initial result code, which a
        // receiver reads as the radio's verdict. The intent sent is the one saved inside that
        // send's PendingIntent, so each answer goes to its own send.
        app.sendOrderedBroadcast(shadowOf(sent.getSentIntent()).getSavedIntent(), null, null, null, resultCode, null, null);
    }

    @Test
    public void aSentSMSPostsItsResult() throws Exception {
        Optimus optimus = Started.optimus(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        Started.js(optimus).sendSMS("987654321", "FOP1 ticket 55");
        ShadowSmsManager.TextSmsParams sent = lastSent();
        assertEquals("987654321", sent.getDestinationAddress());
        assertEquals("FOP1 ticket 55", sent.getText());

        smsSent(sent, Activity.RESULT_OK);
        JSONObject message = Started.lastMessage(optimus);
        assertEquals("sms", message.getString("action"));
        assertTrue(message.getBoolean("result"));
        // A send the radio accepts posts result true, with secondAction 2.
        assertEquals(2, message.getInt("secondAction"));

        Started.js(optimus).sendSMS("987654321", "otro");
        smsSent(lastSent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // A generic failure from the radio posts result false.
        assertFalse(Started.lastMessage(optimus).getBoolean("result"));

        // two sends before the radio answers: each answer reaches its own send, and the limit is a failure
        Started.js(optimus).sendSMS("987654321", "uno");
        ShadowSmsManager.TextSmsParams first = lastSent();
        Started.js(optimus).sendSMS("987654321", "dos");
        // The answer to the first send arrives while the second is still pending, and it must be
        // reported as that first send's failure.
        smsSent(first, SmsManager.RESULT_ERROR_LIMIT_EXCEEDED);
        assertFalse(Started.lastMessage(optimus).getBoolean("result"));
        smsSent(lastSent(), Activity.RESULT_OK);
        assertTrue(Started.lastMessage(optimus).getBoolean("result"));
    }

    /** A GSM SMS-DELIVER PDU with a 7-bit body, as the radio hands it over. */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed header ends with the body's length in characters, because a 7-bit body is
        // counted in septets rather than bytes.
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x09, (byte) 0x91, 0x19, 0x78, 0x56, 0x34, (byte) 0xF2, 0x00, 0x00,
                0x62, 0x21, 0x21, 0x21, 0x43, 0x00, 0x00, (byte) body.length()});
        // Characters are packed 7 bits each, least significant first: value holds the bits not yet
        // written and bits counts them. For "Hola", 'H' (0x48) waits alone. Then 'o' (0x6F)
        // shifted left by 7 makes 0x37C8 with 14 bits, so 0xC8 is written and 0x37 is kept with 6
        // bits. The four characters end as C8 37 3B 0C.
        int bits = 0;
        int value = 0;
        for (char c : body.toCharArray()) {
            value |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(value & 0xFF);
                value >>= 8;
                bits -= 8;
            }
        }
        // A remainder of fewer than 8 bits still needs its own byte: 4 septets make 28 bits, which
        // is three full bytes plus one byte holding the last 4 bits.
        if (bits > 0) {
            pdu.write(value);
        }
        return pdu.toByteArray();
    }

    @Test
    public void anIncomingFOPSMSIsPostedAndOthersAreNot() throws Exception {
        Optimus optimus = Started.optimus();
        Intent other = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu("Hola")});
        app.sendBroadcast(other);
        // An SMS without FOP must post nothing. The sleep and the idle give any work handed to
        // another thread time to reach the main looper before the check.
        Thread.sleep(300);
        Started.idle();
        assertNull(shadowOf(Started.toaView(optimus)).getLastEvaluatedJavascript());

        Intent fop = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu("fop2\n4471")});
        app.sendBroadcast(fop);
        // The FOP message may come through another thread, so the test polls for up to five
        // seconds instead of idling once.
        Started.await(() -> shadowOf(Started.toaView(optimus)).getLastEvaluatedJavascript() != null, 5000);
        JSONObject message = Started.lastMessage(optimus);
        // The lower-case body "fop2\n4471" is posted with its line break removed, and secondAction
        // 1 marks an incoming SMS.
        assertEquals("fop24471", message.getString("result"));
        assertEquals(1, message.getInt("secondAction"));
    }

    @Test
    public void anFOPSMSBeforeOptimusHasAPageCrashesNothing() throws Exception {
        // Clearing the static optimus field sets up an SMS that arrives while no Optimus instance
        // is stored there.
        ReflectionHelpers.setStaticField(Optimus.class, "optimus", null);
        // crashesDuring collects uncaught exceptions from every thread, so an empty list means the
        // incoming SMS was handled without a page.
        assertEquals(List.of(), Started.crashesDuring(() -> {
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu("FOP1")}));
            Started.idle();
            Thread.sleep(500);
        }));
    }

    @Test
    public void theSignalLevelIsTheLastGSMStrengthHeard() {
        JSInterface js = Started.js(Started.optimus());
        // "99" is what the bridge reports before any strength has been heard.
        assertEquals("99", js.getSignalLevel());

        // sSignalObtaining starts listening, and the idle lets any registration posted to the main
        // looper run before the strength changes.
        js.sSignalObtaining();
        Started.idle();
        SignalStrength strength = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-75, 0, 0),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(strength);

        // This guards the check below: if the GSM reading were 99, that check could pass without
        // any strength having been heard.
        assertNotEquals(99, strength.getGsmSignalStrength());
        assertEquals(String.valueOf(strength.getGsmSignalStrength()), js.getSignalLevel());
    }

    @Test
    public void theModemsAnswersArePosted() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer modem = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modem.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /obtaining answers with a trailing extra closing brace, and its assertion shows the
            // rssi is still read from that body.
            byte[] body = (path.equals("/obtaining") ? "{\"rssi\":-61}}\n" : "{\"rssi\":-61}\n").getBytes(StandardCharsets.UTF_8);
            // Only /broken answers 500, which resetModem must report as responseOk false.
            exchange.sendResponseHeaders(path.equals("/broken") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        modem.start();
        String url = "http://127.0.0.1:" + modem.getAddress().getPort();
        try {
            Optimus optimus = Started.optimus();
            JSInterface js = Started.js(optimus);
            js.sendToModem(url + "/status", "7", false);
            // The modem's body arrives parsed as the modemData object, with the caller's "7"
            // echoed back as secondAction.
            assertEquals("{\"action\":\"modem\",\"secondAction\":\"7\",\"modemData\":{\"rssi\":-61}}", Started.lastMessage(optimus).toString());
            js.sendToModem(url + "/obtaining", "8", true);
            assertEquals(-61, Started.lastMessage(optimus).getJSONObject("modemData").getInt("rssi"));
            js.resetModem(url + "/reset", "9");
            assertTrue(Started.lastMessage(optimus).getBoolean("responseOk"));
            js.resetModem(url + "/broken", "9");
            assertFalse(Started.lastMessage(optimus).getBoolean("responseOk"));
            // With the server stopped the request cannot connect, and the bridge then reports
            // secondAction "-1" instead of the caller's "7".
            modem.stop(0);
            js.sendToModem(url + "/status", "7", false);
            assertEquals("-1", Started.lastMessage(optimus).getString("secondAction"));
        } finally {
            // This stops the server even when an assertion fails, so its port and threads do not
            // outlive the test.
            modem.stop(0);
        }
    }
}
