/*
 * Runs a mock HTTP server on NanoHTTPD that answers each request with the contents of a stored
 * file. The constructor binds the port and starts listening at once. For each request, serve maps
 * the request path to a file path under the instance's prefix and asks the subclass's
 * getInputStream for that file. Content that parses as JSON is sent as JSON, anything else is
 * streamed with a type guessed from the name, and read failures become a 500. Only the server on
 * the ZAPI port adds CORS headers.
 */
package com.solberix.optimus.mock.server.runable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class AbstractMockWebServer extends NanoHTTPD {

    protected static final String ZM_PREFIX = "www/";
    protected static final String TOA_PREFIX = "";
    protected static final String ZAPI_PREFIX = "documentation/zenit-api-response/";

    protected static final int TOA_PORT = 8060;
    protected static final int ZM_PORT = 8050;
    protected static final int ZAPI_PORT = 8040;

    /**
     * The project's asset folder, relative to the working directory: the desktop server is run
     * from the project root.
     */
    static final String ASSET_PATH = System.getProperty("user.dir") + File.separator + "android"
            + File.separator + "assets" + File.separator;

    public static final String MIME_APPLICATION_JSON = "application/json";
    public static final String MIME_TEXT_HTML = "text/html";

    /**
     * Reads the whole input stream into a string, joining the lines with
     * newlines, and closes the stream.
     *
     * @param inputStream Input stream from the asset file
     * @return String contaning the contents of the asset file
     * @throws IOException If the stream cannot be read
     */
    public static String convertStreamToString(InputStream inputStream) throws IOException {
        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line = null;
        // The flag keeps a newline from leading the result, and readLine drops line endings, so a
        // file "a\nb\n" comes back as "a\nb" with no trailing newline.
        boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        reader.close();
        isr.close();
        inputStream.close();
        return sb.toString();
    }


    /**
     * Put in front of the request path, minus its leading slash, to form the path handed to
     * getInputStream.
     */
    protected final String prefix;

    public AbstractMockWebServer(int port, String prefix) throws IOException {
        super(port);
        this.prefix = prefix;
        // The timeout is the socket read timeout of 1000 ms. Passing false makes the listener a
        // non-daemon thread, so a desktop main method that only builds servers keeps the JVM
        // alive.
        start(1000, false);
    }

    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // With the ZM prefix "www/", a request for /api/user.json becomes "www/api/user.json".
        String assetPath = prefix + uri.substring(1);
        Response response;
        // A preflight OPTIONS request gets an empty 200 response without any file being read; the
        // ZAPI CORS headers are still added below.
        if (Method.OPTIONS == session.getMethod()) {
            response = newFixedLengthResponse("");
        } else {
            try {
                String traceFileContent = "";
                try {
                    InputStream inputStream = getInputStream(assetPath);
                    traceFileContent = convertStreamToString(inputStream);
                    // The parsed result is thrown away. The call only tests whether the content is
                    // JSON, and a JsonSyntaxException sends control to the raw-file branch.
                    gson.fromJson(traceFileContent, JsonObject.class);

                    response = newFixedLengthResponse(Status.OK, MIME_APPLICATION_JSON, traceFileContent);
                } catch (JsonSyntaxException ex) {
                    // not JSON: serve the asset as-is with its own mime type
                    String mimeType = uri.indexOf('.') == -1 ? MIME_TEXT_HTML : getMimeTypeForFile(assetPath);
                    // The file is opened a second time because convertStreamToString closed the
                    // first stream. A URI with no dot, such as /home, is typed as HTML.
                    response = newChunkedResponse(Status.OK, mimeType, getInputStream(assetPath));
                }
            } catch (IOException e) {
                // Any IOException, including a missing file or a failure of the second open,
                // becomes a 500 response whose HTML body carries the exception message.
                String traceFileContent = "Error in loading asset\n" + e.getMessage();
                response = newFixedLengthResponse(Status.INTERNAL_ERROR, MIME_TEXT_HTML,
                        traceFileContent);
            }

        }
        // The headers are added to every response from this port, including OPTIONS replies and
        // 500 errors.
        if (ZAPI_PORT == getListeningPort()) {
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, PUT, DELETE");
            response.addHeader("Access-Control-Allow-Headers",
                    "Optimus-Token, Origin, Content-Type, Accept, Authorization, Core");
            response.addHeader("Access-Control-Allow-Credentials", "true");
        }
        return response;
    }

    /**
     * The subclasses choose the source: packaged app assets on the device, or the project's asset
     * folder on the desktop.
     */
    protected abstract InputStream getInputStream(String path) throws IOException;

    /**
     * Shared by all instances; it is used only to check whether a file holds JSON.
     */
    public static Gson gson = new Gson();
}
