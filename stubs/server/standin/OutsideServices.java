/*
 * Stand-ins for the two outside services that the app calls by fixed name, which can't be had
 * here; stubs/hosts points both names at this machine, and this server answers them on port 80:
 * - the IP location service (GET /api/mylocation?username=&timestamp=&hash=): checks the
 *   request's SHA-512 hash and answers the caller's country from the data file's table;
 * - the licence server (POST /RightsManager.asmx): always refuses (HTTP 403), so no licence is
 *   ever granted and the app's licence check stays in force.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class OutsideServices {
    private final HttpServer server;
    private final AtomicInteger licenceRequests = new AtomicInteger();
    private JSONObject ipLocation;

    public OutsideServices() throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/mylocation", this::location);
        server.createContext("/RightsManager.asmx", this::licence);
        server.start();
    }

    /** Reloads the location table from the data file and clears the count of licence requests. */
    public synchronized void reset() throws IOException {
        try {
            ipLocation = new JSONObject(new String(Files.readAllBytes(Paths.get(ContentService.DATA_FILE)), StandardCharsets.UTF_8))
                    .getJSONObject("ipLocation");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        licenceRequests.set(0);
    }

    /** Enters the country that an address is in, as the location table of another day would. */
    public synchronized void locate(String address, String country) throws org.json.JSONException {
        ipLocation.getJSONObject("table").put(address, country);
    }

    /** How many licence requests have been refused. */
    public int licenceRequests() {
        return licenceRequests.get();
    }

    private synchronized void location(HttpExchange exchange) throws IOException {
        try {
            JSONObject table = ipLocation;
            Map<String, String> q = new HashMap<String, String>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                q.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
            String expected = sha512(table.getString("user") + q.get("timestamp") + table.getString("password"));
            if (!table.getString("user").equals(q.get("username")) || !expected.equals(q.get("hash"))) {
                send(exchange, 403, "");
                return;
            }
            String country = table.getJSONObject("table").optString(exchange.getRemoteAddress().getAddress().getHostAddress(), "");
            send(exchange, 200, new JSONObject().put("countryShort", country).put("countryLong", country).toString());
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private void licence(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() != -1) {
                // the challenge is read and refused
            }
        }
        licenceRequests.incrementAndGet();
        send(exchange, 403, "<Fault>Licence refused</Fault>");
    }

    private static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
