/*
 * Stand-in for the VPN account server (a sign-in service). It answers from data.json, read afresh
 * for each request, on the port given:
 *   GET /login/{username}/{password}                200 {"username", "expire"}, or 403
 *   GET /locations                                  200 data.json's locations
 *   GET /connect/{username}/{password}/{locationId}  200 {"status", "type", "info"}
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

public class AccountServer {
    private static final Gson GSON = new Gson();

    public static void main(String[] args) throws IOException {
        System.out.println("account server on port " + start(Integer.parseInt(args[0]), Path.of(args[1])).getAddress().getPort());
    }

    /** Serves the data file on this machine's loopback; port 0 takes a free one. */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            JsonObject db = GSON.fromJson(Files.readString(data), JsonObject.class);
            String[] path = exchange.getRequestURI().getRawPath().split("/", -1);
            JsonObject account = path.length < 4 ? null : db.getAsJsonObject("accounts").getAsJsonObject(decode(path[2]));
            boolean loggedIn = account != null && account.get("password").getAsString().equals(decode(path[3]));
            JsonElement answer = null;
            switch (path[1]) {
                case "locations" -> answer = db.get("locations");
                case "login" -> {
                    if (loggedIn) {
                        account.remove("password");
                        account.addProperty("username", decode(path[2]));
                        answer = account;
                    }
                }
                case "connect" -> {
                    JsonObject location = null;
                    for (JsonElement each : db.getAsJsonArray("locations"))
                        if (each.getAsJsonObject().get("locationId").getAsString().equals(path[4]))
                            location = each.getAsJsonObject();
                    int status = !loggedIn ? 1
                            : LocalDate.parse(account.get("expire").getAsString()).isBefore(LocalDate.now()) ? 2
                            : location == null || location.has("offline") ? 3
                            : location.has("vip") ? 4 : 0;
                    JsonObject connect = new JsonObject();
                    connect.addProperty("status", status);
                    if (status == 0) {
                        connect.add("type", location.get("locationType"));
                        connect.add("info", location.get("info"));
                    }
                    answer = connect;
                }
            }
            byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 403 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }

    private static String decode(String part) {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
    }
}
