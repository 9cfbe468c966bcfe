/*
 * Runs ChromeWebServer's main and checks on port 8050 two things: config.json comes back as JSON
 * with the asset's trimmed text, and a path that climbs with .. above the assets gets status 500.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;

import com.solberix.optimus.mock.server.runable.ChromeWebServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/** The desktop mock servers, started from the project root as the README starts them. */
public class ChromeWebServerTest {

    @Test
    public void servesTheProjectsAssetsAndNothingAboveThem() throws Exception {
        ChromeWebServer.main(new String[0]);

        HttpURLConnection config = MockServerTest.fetch("GET", 8050, "/config.json");
        assertEquals("application/json", config.getContentType());
        assertEquals(MockServerTest.asset("www/config.json").trim(), MockServerTest.body(config));
        assertEquals(500, MockServerTest.fetch("GET", 8050, "/../../../pom.xml").getResponseCode());
    }
}
