/*
 * Stand-in for the voice service that the ai.api SDK queries: an HTTP server on this machine that
 * reads each recognised sentence and resolves it to one of the intents the app handles, with its
 * parameters and speech, as an AIResponse. A sentence it can't place gets no intent.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceServiceStandIn {
    public final List<String> sentences = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Listens where the app's voice_service_url setting points. */
    public VoiceServiceStandIn(String serviceUrl) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(serviceUrl).getPort()), 0);
        server.createContext("/query", exchange -> {
            try {
                JSONObject request = new JSONObject(ApiServerStandIn.body(exchange));
                String sentence = request.getJSONArray("query").getString(0);
                sentences.add(sentence);
                ApiServerStandIn.answer(exchange, respond(sentence, request.optString("sessionId")));
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
            }
        });
        server.start();
    }

    static JSONObject respond(String sentence, String sessionId) throws JSONException {
        String said = sentence.toLowerCase(Locale.US);
        JSONObject parameters = new JSONObject();
        String intent = null;
        String speech = "";
        String level = firstOf(said, "high", "normal", "low", "off");
        String module = firstOf(said, "assist", "bluetooth", "gps", "wheel");
        String state = firstOf(said, "speed", "fast") != null ? "speed"
                : firstOf(said, "distance", "far") != null ? "distance"
                : firstOf(said, "how long", "time") != null ? "time" : null;
        if (said.contains("battery")) {
            intent = "electron.battery.check";
            speech = "Your battery is at %d percent";
        } else if (said.contains("record")) {
            intent = "electron.command.recrod";
            parameters.put("device-state", "recording").put("device-action", said.contains("stop") ? "off" : "on");
        } else if (said.contains("assist") && said.contains("set") && level != null) {
            intent = level.equals("off") ? "electron.settings.off" : "electron.settings.on";
            parameters.put("device-module", "assist").put("assist-level", level);
        } else if (module != null) {
            intent = "electron.settings.check";
            parameters.put("device-module", module.equals("wheel") ? "electron" : module);
        } else if (state != null) {
            intent = "electron.status.check";
            parameters.put("device-state", state).put("device-action", "riding");
        } else if (firstOf(said, "exit", "goodbye") != null) {
            intent = "electron.voice.exit";
        }
        JSONObject result = new JSONObject().put("source", "agent").put("resolvedQuery", sentence)
                .put("action", intent == null ? "input.unknown" : intent).put("parameters", parameters)
                .put("fulfillment", new JSONObject().put("speech", speech));
        if (intent != null) {
            // The intent id here is the hex hash code of the intent name, and the response id
            // below is the hex of System.nanoTime; the real service gives both as UUIDs.
            result.put("metadata", new JSONObject().put("intentId", Integer.toHexString(intent.hashCode()))
                    .put("intentName", intent));
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("id", Long.toHexString(System.nanoTime())).put("timestamp", iso.format(new Date()))
                .put("sessionId", sessionId)
                .put("result", result).put("status", new JSONObject().put("code", 200).put("errorType", "success"));
    }

    private static String firstOf(String said, String... words) {
        for (String word : words) {
            if (said.contains(word)) {
                return word;
            }
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }
}
