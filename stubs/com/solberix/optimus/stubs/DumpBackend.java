package com.solberix.optimus.stubs;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the backend that receives Optimus dumps (urlServer), which can't be had here: on
 * POST /api/v1/optimusdump/store with an Optimus-Token header and a multipart "dumpFile" part it
 * stores the file in its folder under a tracking number it issues and answers {"data": number};
 * a request without the token or the part gets {"errorMessage": ...}.
 * Start it on its own from the project root with the README's command (port 8070, folder "dumps").
 */
public class DumpBackend extends NanoHTTPD {

    public static final int PORT = 8070;
    private static final String STORE = "/api/v1/optimusdump/store";

    private final File folder;
    private final AtomicInteger sequence = new AtomicInteger();

    public DumpBackend(int port, File folder) throws IOException {
        super("127.0.0.1", port);
        this.folder = folder;
        folder.mkdirs();
        start(SOCKET_READ_TIMEOUT, false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.POST || !STORE.equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return answer("errorMessage", "Could not read the request: " + e.getMessage());
        }
        String token = session.getHeaders().get("optimus-token");
        if (token == null || token.isEmpty()) {
            return answer("errorMessage", "Missing Optimus-Token");
        }
        String upload = files.get("dumpFile");
        if (upload == null) {
            return answer("errorMessage", "Missing dumpFile");
        }
        String ticket = String.format("OD-%d-%04d", System.currentTimeMillis() / 1000, sequence.incrementAndGet());
        try {
            Files.copy(Paths.get(upload), new File(folder, ticket + ".zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return answer("errorMessage", "Could not store the dump: " + e.getMessage());
        }
        return answer("data", ticket);
    }

    private Response answer(String key, String value) {
        return newFixedLengthResponse(Response.Status.OK, "application/json",
                new Gson().toJson(Collections.singletonMap(key, value)));
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "dumps");
        new DumpBackend(PORT, folder);
        System.out.println("Dump backend on http://localhost:" + PORT + STORE + ", storing in " + folder.getAbsolutePath());
    }
}
