/*
 * Serves mock responses on the device: each instance is a mock HTTP server that reads its files
 * from the app's packaged assets, and startMocks launches three of them on fixed ports, each with
 * its own path prefix.
 */
package com.solberix.optimus.mock.server;

import android.content.Context;

import com.solberix.optimus.mock.server.runable.AbstractMockWebServer;

import java.io.IOException;
import java.io.InputStream;

public class AndroidWebServer extends AbstractMockWebServer {

    private Context context;

    private AndroidWebServer(Context context, int port, String prefix)
            throws IOException {
        super(port, prefix);
        this.context = context;
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        InputStream inputStream = context.getAssets().open(assetPath);
        return inputStream;
    }

    /**
     * The instances are not stored, because the superclass constructor starts each server when it
     * is built.
     */
    public static void startMocks(Context context) throws IOException {
        new AndroidWebServer(context, TOA_PORT, TOA_PREFIX);
        new AndroidWebServer(context, ZM_PORT, ZM_PREFIX);
        new AndroidWebServer(context, ZAPI_PORT, ZAPI_PREFIX);
    }

}
