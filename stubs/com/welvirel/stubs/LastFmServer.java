/*
 * Stand-in for the Last.fm web service (http://ws.audioscrobbler.com/2.0/), which can't be reached
 * here: a small HTTP server on 127.0.0.1 that answers artist.getinfo and album.getinfo (POST or
 * GET, parameters in the query) from the images in a folder it is given, "<artist or album
 * name>.png" (or .jpg) being that artist's or album's image, and serves those images under
 * /images/. Replies are Last.fm's JSON: five image sizes, or error 6 for a name without an image.
 * A run or test points the app at it by setting ApiClient.BASE_URL_KEY in the default
 * SharedPreferences to getBaseUrl().
 */
package com.welvirel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class LastFmServer {

    private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};
    private final File folder;
    private final HttpServer server;

    public LastFmServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2.0/", this::answer);
        server.createContext("/images/", this::serveImage);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/2.0/";
    }

    public void stop() {
        server.stop(0);
    }

    private File imageOf(String name) {
        for (String ext : new String[]{".png", ".jpg"}) {
            File file = new File(folder, name + ext);
            if (name != null && !name.contains("/") && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Only query parameters are read, whereas Last.fm also takes them in a POST body.
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String method = params.getOrDefault("method", "");
        String kind = method.equals("artist.getinfo") ? "artist" : method.equals("album.getinfo") ? "album" : null;
        JsonObject reply = new JsonObject();
        File image = kind == null ? null : imageOf(params.get(kind));
        if (kind == null) {
            reply.addProperty("error", 3);
            reply.addProperty("message", "Invalid Method - No method with that name in this package");
        } else if (image == null) {
            // Error 6 here means only that no image file exists for the name, whatever the name.
            reply.addProperty("error", 6);
            reply.addProperty("message", "The " + kind + " you supplied could not be found");
        } else {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/"
                    + URLEncoder.encode(image.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            JsonArray images = new JsonArray();
            for (String size : SIZES) {
                JsonObject entry = new JsonObject();
                entry.addProperty("#text", url);
                entry.addProperty("size", size);
                images.add(entry);
            }
            JsonObject item = new JsonObject();
            item.addProperty("name", params.get(kind));
            item.add("image", images);
            reply.add(kind, item);
        }
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
