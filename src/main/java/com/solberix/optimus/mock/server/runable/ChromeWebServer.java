/*
 * Starts the same three mock servers from a desktop JVM, reading files from the project's asset
 * folder on disk instead of app assets.
 */
package com.solberix.optimus.mock.server.runable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ChromeWebServer extends AbstractMockWebServer {

    private ChromeWebServer(int port, String prefix) throws IOException {
        super(port, prefix);
    }

    protected InputStream getInputStream(String assetPath) throws IOException {
        String filePath = ASSET_PATH + assetPath;
        // Both paths are canonicalized so that ".." segments are resolved. A request for
        // /../secret.txt lands outside the asset folder and throws FileNotFoundException, which
        // serve reports as a 500.
        String basePath = new File(ASSET_PATH).getCanonicalPath();
        File file = new File(filePath).getCanonicalFile();
        if (!file.getPath().startsWith(basePath + File.separator)) {
            throw new FileNotFoundException(assetPath);
        }
        FileInputStream inputStream = new FileInputStream(file);
        return inputStream;
    }

    public static void main(String[] args) throws IOException {
        // starting mock servers for TOA, ZM and ZAPI
        new ChromeWebServer(TOA_PORT, TOA_PREFIX);
        new ChromeWebServer(ZM_PORT, ZM_PREFIX);
        new ChromeWebServer(ZAPI_PORT, ZAPI_PREFIX);
    }
}
