/*
 * Starts the app, whose startup runs the local asset servers, and checks them over HTTP on ports
 * 8040, 8050 and 8060. The static helpers fetch, body and asset are shared with
 * ChromeWebServerTest.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MockServerTest {

    /** An HTTP request to this machine: the answer's connection, read to its end. */
    static HttpURLConnection fetch(String method, int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // getResponseCode sends the request and reads the reply, so callers always receive a
        // finished exchange.
        connection.getResponseCode();
        return connection;
    }

    static String body(HttpURLConnection connection) throws Exception {
        // HttpURLConnection throws from getInputStream for codes of 400 and up, so those bodies
        // are read from the error stream instead.
        return new String((connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())
                .readAllBytes(), StandardCharsets.UTF_8);
    }

    static String asset(String path) throws Exception {
        // The path is resolved against the working directory, so these tests must run from the
        // project root.
        return new String(Files.readAllBytes(Paths.get("android/assets", path)), StandardCharsets.UTF_8);
    }

    @Test
    public void theAppServesItsAssetsOnTheThreePorts() throws Exception {
        Started.optimus(); // toaUrl is on localhost: the start runs startServer

        HttpURLConnection config = fetch("GET", 8050, "/config.json");
        assertEquals("application/json", config.getContentType());
        assertEquals(asset("www/config.json").trim(), body(config));
        HttpURLConnection page = fetch("GET", 8060, "/index.html");
        assertEquals("text/html", page.getContentType());
        assertEquals(asset("index.html"), body(page));
        // A missing page is expected to give 500, not 404.
        assertEquals(500, fetch("GET", 8060, "/no-such-page.html").getResponseCode());
        // Only port 8040 is expected to answer OPTIONS with the wildcard CORS header; 8050 must
        // send no such header.
        assertEquals("*", fetch("OPTIONS", 8040, "/orders").getHeaderField("Access-Control-Allow-Origin"));
        assertNull(fetch("OPTIONS", 8050, "/config.json").getHeaderField("Access-Control-Allow-Origin"));
    }
}
