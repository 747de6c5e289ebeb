/*
 * Stand-in for the app's web API (AwsServerApi): an HTTP server on this machine that keeps each
 * uploaded log file and ride, and answers the wheel activation route as the licence server does
 * here: it refuses every wheel (unlockCode null).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds only to the loopback address, on the port of the given URL; each route keeps the UTF-8
 * body, then answers 200 with JSON, but a body that is not a JSON object, or a trip without
 * tripId, gets 400 with no body.
 */
public class ApiServerStandIn {
    public final List<String> logUploads = new CopyOnWriteArrayList<>();
    public final List<JSONObject> trips = new CopyOnWriteArrayList<>();
    public final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Listens where the app's aws_server_url setting points. */
    public ApiServerStandIn(String serverUrl) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(serverUrl).getPort()), 0);
        server.createContext("/logs", exchange -> {
            logUploads.add(body(exchange));
            answer(exchange, new JSONObject());
        });
        server.createContext("/biketrips", exchange -> {
            try {
                JSONObject trip = new JSONObject(body(exchange));
                trips.add(trip);
                answer(exchange, new JSONObject().put("tripId", trip.get("tripId")));
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
            }
        });
        server.createContext("/register", exchange -> {
            try {
                registrations.add(new JSONObject(body(exchange)));
                answer(exchange, new JSONObject().put("unlockCode", JSONObject.NULL));
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
            }
        });
        server.start();
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
