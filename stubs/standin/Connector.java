// Stand-in for the hotel's connector (http://<host:port>/AssaAbloyWebApp/), a small working
// server on this machine with the reservations it is started with. It answers the one
// endpoint that ApiInterface posts to: the header's action says what is asked.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Connector {
    private final HttpServer server;
    // reservation number -> {room number, session token}
    private final Map<String, String[]> reservations = new ConcurrentHashMap<>();
    // reservation number -> invitation code of the phone registered for it
    private final Map<String, String> registered = new ConcurrentHashMap<>();

    /** Each reservation as "reservationNumber,roomNumber,sessionToken"; port 0 takes a free one. */
    public Connector(int port, String... reservations) throws IOException {
        for (String reservation : reservations) {
            String[] fields = reservation.split(",");
            this.reservations.put(fields[0], new String[]{fields[1], fields[2]});
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/AssaAbloyWebApp/service", this::handle);
        server.start();
    }

    /** What the app takes as the connector's IP: host and port. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            JsonObject header = new Gson().fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class)
                    .getAsJsonObject("header");
            answer = answer(header.get("action").getAsString(), header.get("reservationNumber").getAsString(),
                    header.get("sessionToken").getAsString());
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String action, String reservationNumber, String sessionToken) {
        String[] reservation = reservations.get(reservationNumber);
        if (reservation == null) {
            return error("Unknown reservation " + reservationNumber);
        }
        if (!reservation[1].equals(sessionToken)) {
            return error("Wrong session token for reservation " + reservationNumber);
        }
        JsonObject payload = new JsonObject();
        if ("registerEndpoint".equals(action)) {
            String invitationCode = Backend.invite();
            registered.put(reservationNumber, invitationCode);
            payload.addProperty("invitationCode", invitationCode);
            payload.addProperty("mobileAppId", "1001");
            payload.addProperty("mobileAppTechUser", "connector");
            payload.addProperty("mobileAppTechPassword", "connector-secret");
            payload.addProperty("gcmProjectId", "hotel-push");
        } else if ("mobileKey".equals(action)) {
            String invitationCode = registered.get(reservationNumber);
            if (invitationCode == null) {
                return error("No phone registered for reservation " + reservationNumber);
            }
            Backend.order(invitationCode, Map.of("RoomNumber", reservation[0], "ReservationNumber", reservationNumber));
            payload.addProperty("roomNumber", reservation[0]);
        } else {
            return error("Unknown action " + action);
        }
        return reply(0, "OK", payload);
    }

    private static JsonObject error(String message) {
        return reply(1, message, null);
    }

    private static JsonObject reply(int code, String message, JsonObject payload) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("msg", message);
        JsonObject header = new JsonObject();
        header.add("status", status);
        JsonObject reply = new JsonObject();
        reply.add("header", header);
        if (payload == null) {
            reply.addProperty("payload", message);
        } else {
            reply.add("payload", payload);
        }
        return reply;
    }
}
