// Stand-in for the web services the app calls by their real URLs (Google Maps web services, OpenWeatherMap,
// Instagram, FCM send, Firebase Storage and Facebook photo downloads, Google's connectivity check), none of
// which can be reached here: one JDK server on 127.0.0.1, ports 443 (TLS) and 80, working on the data files in
// stubs/web. The test JVM's hosts file (stubs/web/hosts) points those hosts here.
package stubs.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn {
    private static final String DIR = "stubs/web/";
    private static final String IMAGES = DIR + "images";
    private static final String KEYSTORE = "target/web/keystore.jks";
    private static final char[] PASSWORD = "meetcity".toCharArray();
    private static final int PAGE_SIZE = 20;

    /** Bodies of the messages POSTed to fcm.googleapis.com/fcm/send, oldest first. Read with fcmMessages(). */
    public static final List<String> FCM = Collections.synchronizedList(new ArrayList<>());

    private static final Gson gson = new Gson();
    private static final List<HttpServer> servers = new ArrayList<>();
    private static JsonArray places;
    private static JsonArray cities;
    private static JsonObject instagram;

    private record Point(double lat, double lng, String address) {
    }

    public static synchronized void start() {
        if (places != null) {
            return;
        }
        try {
            places = read("places.json").getAsJsonArray();
            cities = read("weather.json").getAsJsonArray();
            instagram = read("instagram.json").getAsJsonObject();
        } catch (IOException e) {
            log("data not read, not started: " + e);
            return;
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            serve(http);
        } catch (IOException e) {
            log("port 80 in use, left as it is: " + e);
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(new File(KEYSTORE), PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Sets up the JDK's TLS tables now, before Robolectric puts Conscrypt first among the providers.
            ssl.createSSLEngine();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(https);
        } catch (IOException | GeneralSecurityException e) {
            log("port 443 in use or no key, left as it is: " + e);
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        places = null;
    }

    /**
     * FCM messages sent so far, oldest first (JSON bodies). Robolectric loads its own copy of this class, so
     * this reads the list of the copy that runs the server (the one the system class loader holds).
     */
    @SuppressWarnings("unchecked")
    public static List<String> fcmMessages() {
        try {
            return (List<String>) Class.forName(WebStandIn.class.getName(), true, ClassLoader.getSystemClassLoader())
                    .getField("FCM").get(null);
        } catch (ReflectiveOperationException e) {
            return FCM;
        }
    }

    private static void serve(HttpServer server) {
        server.createContext("/", WebStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        servers.add(server);
        log("serving on " + server.getAddress());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            switch (host) {
                case "maps.googleapis.com" -> maps(ex, path, q);
                case "api.openweathermap.org" -> weather(ex, q);
                case "openweathermap.org", "lh3.googleusercontent.com", "scontent.cdninstagram.com" ->
                        file(ex, IMAGES, path.substring(path.lastIndexOf('/') + 1).replace("@2x", ""));
                case "api.instagram.com" -> instagramAuth(ex, path, q);
                case "www.instagram.com" -> instagramUser(ex, path);
                case "fcm.googleapis.com" -> fcm(ex, path);
                case "firebasestorage.googleapis.com" -> storage(ex, path);
                case "scontent.xx.fbcdn.net" -> file(ex, "stubs/facebook/photos", path.substring(1));
                case "clients3.google.com" -> ex.sendResponseHeaders(path.equals("/generate_204") ? 204 : 404, -1);
                default -> send(ex, 404, "text/plain", "no such host here: " + host);
            }
        } catch (RuntimeException e) {
            log(ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    // Google Maps web services: place nearby search, place details, place photo, directions.
    private static void maps(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/maps/api/place/nearbysearch/json" -> nearby(ex, q);
            case "/maps/api/place/details/json" -> {
                JsonObject res = new JsonObject();
                JsonObject place = place(q.get("placeid"));
                if (place != null) {
                    res.add("html_attributions", new JsonArray());
                    res.add("result", place);
                }
                res.addProperty("status", place != null ? "OK" : "NOT_FOUND");
                json(ex, res);
            }
            // The stored image named after photoreference is sent whatever maxwidth or maxheight
            // asks for, where the real photo service scales the image and answers with a redirect
            // to it.
            case "/maps/api/place/photo" -> file(ex, IMAGES, q.get("photoreference") + ".png");
            case "/maps/api/directions/json" -> directions(ex, q);
            default -> send(ex, 404, "text/plain", "not found");
        }
    }

    private static void nearby(HttpExchange ex, Map<String, String> q) throws IOException {
        String location = q.get("location");
        // A missing radius becomes 50 km here, where the real nearby search rejects a request
        // without a radius unless rankby=distance is given; rankby and keyword are not read at
        // all.
        String radius = q.getOrDefault("radius", "50000");
        String type = q.get("type");
        int from = 0;
        if (q.containsKey("pagetoken")) {
            String[] token = new String(Base64.getUrlDecoder().decode(q.get("pagetoken")), StandardCharsets.UTF_8).split(";", -1);
            location = token[0];
            radius = token[1];
            type = token[2].isEmpty() ? null : token[2];
            from = Integer.parseInt(token[3]);
        }
        JsonObject res = new JsonObject();
        res.add("html_attributions", new JsonArray());
        Point center = latLng(location);
        if (center == null) {
            res.add("results", new JsonArray());
            res.addProperty("status", "INVALID_REQUEST");
            json(ex, res);
            return;
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            if (distance(center, point(p)) <= Double.parseDouble(radius) && (type == null || p.getAsJsonArray("types").contains(new JsonPrimitive(type)))) {
                found.add(p);
            }
        }
        // Matches are always ordered by distance from the centre, while the real service ranks
        // them by prominence unless rankby=distance is asked for.
        found.sort(Comparator.comparingDouble(p -> distance(center, point(p))));
        JsonArray results = new JsonArray();
        int to = Math.min(from + PAGE_SIZE, found.size());
        for (JsonObject p : found.subList(Math.min(from, to), to)) {
            JsonObject r = new JsonObject();
            for (String key : new String[]{"geometry", "name", "photos", "place_id", "rating", "types", "vicinity"}) {
                r.add(key, p.get(key));
            }
            results.add(r);
        }
        if (to < found.size()) {
            String token = location + ";" + radius + ";" + (type == null ? "" : type) + ";" + to;
            // The token works at once and paging goes on to the end of the data, where a real
            // token only becomes valid after a short wait and the service stops after 60 results.
            res.addProperty("next_page_token", Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        res.add("results", results);
        res.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        json(ex, res);
    }

    private static void directions(HttpExchange ex, Map<String, String> q) throws IOException {
        Point from = where(q.get("origin"));
        Point to = where(q.get("destination"));
        JsonObject res = new JsonObject();
        JsonArray routes = new JsonArray();
        if (from != null && to != null) {
            String mode = q.getOrDefault("mode", "driving");
            double kmh = switch (mode) {
                case "walking" -> 5;
                case "bicycling" -> 15;
                case "transit" -> 25;
                default -> 40;
            };
            long meters = Math.round(distance(from, to));
            // Travel time is the straight-line distance at a fixed speed per mode, and the route
            // has no steps and a two-point polyline, unlike the road routes of the real Directions
            // API.
            long seconds = Math.round(meters / (kmh / 3.6));
            JsonObject leg = new JsonObject();
            leg.add("distance", amount(meters, meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0)));
            leg.add("duration", amount(seconds, duration(seconds)));
            leg.addProperty("start_address", from.address());
            leg.addProperty("end_address", to.address());
            leg.add("start_location", location(from.lat(), from.lng()));
            leg.add("end_location", location(to.lat(), to.lng()));
            leg.add("steps", new JsonArray());
            JsonObject route = new JsonObject();
            JsonObject bounds = new JsonObject();
            bounds.add("northeast", location(Math.max(from.lat(), to.lat()), Math.max(from.lng(), to.lng())));
            bounds.add("southwest", location(Math.min(from.lat(), to.lat()), Math.min(from.lng(), to.lng())));
            route.add("bounds", bounds);
            route.addProperty("copyrights", "Map data ©2018");
            JsonArray legs = new JsonArray();
            legs.add(leg);
            route.add("legs", legs);
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", polyline(from, to));
            route.add("overview_polyline", polyline);
            route.addProperty("summary", "");
            route.add("warnings", new JsonArray());
            route.add("waypoint_order", new JsonArray());
            routes.add(route);
        }
        res.add("routes", routes);
        // An origin or destination that cannot be resolved gives ZERO_RESULTS here, where the real
        // API answers NOT_FOUND.
        res.addProperty("status", routes.size() > 0 ? "OK" : "ZERO_RESULTS");
        json(ex, res);
    }

    // OpenWeatherMap current weather: the nearest city of the data.
    private static void weather(HttpExchange ex, Map<String, String> q) throws IOException {
        // The appid key is not checked, where the real service answers 401 without a valid one,
        // and the reply holds only coordinates, weather, temperature, name and cod rather than the
        // full set of fields.
        Point at = latLng(q.get("lat") + "," + q.get("lon"));
        if (at == null || !ex.getRequestURI().getPath().equals("/data/2.5/weather")) {
            send(ex, 400, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        JsonObject city = null;
        for (JsonElement e : cities) {
            JsonObject c = e.getAsJsonObject();
            if (city == null || distance(at, cityPoint(c)) < distance(at, cityPoint(city))) {
                city = c;
            }
        }
        double celsius = city.get("temp").getAsDouble();
        double temp = switch (q.getOrDefault("units", "standard")) {
            case "metric" -> celsius;
            case "imperial" -> celsius * 9 / 5 + 32;
            default -> celsius + 273.15;
        };
        JsonObject res = new JsonObject();
        JsonObject coord = new JsonObject();
        coord.addProperty("lon", city.get("lng").getAsDouble());
        coord.addProperty("lat", city.get("lat").getAsDouble());
        res.add("coord", coord);
        JsonObject w = new JsonObject();
        w.add("main", city.get("main"));
        w.add("description", city.get("description"));
        w.add("icon", city.get("icon"));
        JsonArray ws = new JsonArray();
        ws.add(w);
        res.add("weather", ws);
        JsonObject main = new JsonObject();
        main.addProperty("temp", Math.round(temp * 100) / 100.0);
        res.add("main", main);
        res.add("name", city.get("name"));
        res.addProperty("cod", 200);
        json(ex, res);
    }

    // Instagram OAuth: the login page sends the data's account straight back to the app; its code buys the token.
    private static void instagramAuth(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/oauth/authorize")) {
            // Neither client_id nor response_type is checked and no sign-in is asked for, where
            // the real endpoint rejects unknown clients.
            ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "?code=" + instagram.get("code").getAsString());
            ex.sendResponseHeaders(302, -1);
        } else if (path.equals("/oauth/access_token") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The same code can be exchanged any number of times, where a real authorization code
            // works only once.
            if (!instagram.get("code").getAsString().equals(form.get("code"))) {
                send(ex, 400, "application/json", "{\"error_type\":\"OAuthException\",\"code\":400,"
                        + "\"error_message\":\"Matching code was not found or was already used.\"}");
                return;
            }
            JsonObject user = new JsonObject();
            for (String key : new String[]{"id", "username", "full_name"}) {
                user.add(key, instagram.get(key));
            }
            user.addProperty("profile_picture", "https://scontent.cdninstagram.com/" + instagram.getAsJsonArray("thumbnails").get(0).getAsString());
            JsonObject res = new JsonObject();
            res.add("access_token", instagram.get("access_token"));
            res.add("user", user);
            json(ex, res);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    // Instagram profile JSON (www.instagram.com/<username>/?__a=1).
    private static void instagramUser(HttpExchange ex, String path) throws IOException {
        if (!path.replace("/", "").equals(instagram.get("username").getAsString())) {
            send(ex, 404, "text/html", "<html><body>Sorry, this page isn't available.</body></html>");
            return;
        }
        JsonArray nodes = new JsonArray();
        for (JsonElement thumbnail : instagram.getAsJsonArray("thumbnails")) {
            JsonObject node = new JsonObject();
            node.addProperty("thumbnail_src", "https://scontent.cdninstagram.com/" + thumbnail.getAsString());
            nodes.add(node);
        }
        JsonObject media = new JsonObject();
        media.addProperty("count", nodes.size());
        media.add("nodes", nodes);
        JsonObject user = new JsonObject();
        for (String key : new String[]{"id", "username", "full_name", "is_private"}) {
            user.add(key, instagram.get(key));
        }
        user.add("media", media);
        JsonObject res = new JsonObject();
        res.add("user", user);
        json(ex, res);
    }

    // FCM legacy HTTP send: kept in order when it names a recipient and carries data.
    private static void fcm(HttpExchange ex, String path) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject message;
        try {
            message = new JsonParser().parse(body).getAsJsonObject();
        } catch (RuntimeException e) {
            message = new JsonObject();
        }
        int recipients = message.has("to") ? 1 : message.has("registration_ids") ? message.getAsJsonArray("registration_ids").size() : 0;
        // The Authorization server key is not checked, where the real service answers 401 without
        // one, and a message with only a notification block is refused here though the real
        // service accepts it.
        if (!path.equals("/fcm/send") || !ex.getRequestMethod().equals("POST") || recipients == 0 || !message.has("data")) {
            send(ex, 400, "text/plain", "A message needs a recipient (to) and data.");
            return;
        }
        FCM.add(body);
        JsonObject res = new JsonObject();
        res.addProperty("multicast_id", FCM.size());
        res.addProperty("success", recipients);
        res.addProperty("failure", 0);
        res.addProperty("canonical_ids", 0);
        JsonArray results = new JsonArray();
        for (int i = 0; i < recipients; i++) {
            JsonObject r = new JsonObject();
            r.addProperty("message_id", "0:" + FCM.size() + "." + i);
            results.add(r);
        }
        res.add("results", results);
        json(ex, res);
    }

    // Firebase Storage download URL: /v0/b/<bucket>/o/<object path>?alt=media from the storage stand-in's folder.
    private static void storage(HttpExchange ex, String path) throws IOException {
        int o = path.indexOf("/o/");
        if (!path.startsWith("/v0/b/") || o < 0) {
            send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found.\"}}");
            return;
        }
        String dir = System.getProperty("firebase.storage.dir", "target/storage");
        // The object is sent without checking a download token or any security rules, unlike
        // Firebase Storage.
        file(ex, dir, path.substring("/v0/b/".length(), o) + "/" + path.substring(o + 3));
    }

    private static JsonObject place(String placeId) {
        for (JsonElement e : places) {
            if (e.getAsJsonObject().get("place_id").getAsString().equals(placeId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A directions point: "lat,lng", "place_id:<id>", or a place's name or address from the data. */
    private static Point where(String text) {
        if (text == null) {
            return null;
        }
        Point p = latLng(text);
        if (p != null) {
            JsonObject near = null;
            for (JsonElement e : places) {
                if (distance(p, point(e.getAsJsonObject())) <= 100 && (near == null || distance(p, point(e.getAsJsonObject())) < distance(p, point(near)))) {
                    near = e.getAsJsonObject();
                }
            }
            return new Point(p.lat(), p.lng(), near != null ? near.get("formatted_address").getAsString() : String.format(Locale.US, "%.5f,%.5f", p.lat(), p.lng()));
        }
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            if (text.equals("place_id:" + place.get("place_id").getAsString())
                    || text.equalsIgnoreCase(place.get("name").getAsString())
                    || text.equalsIgnoreCase(place.get("formatted_address").getAsString())
                    || text.equalsIgnoreCase(place.get("vicinity").getAsString())) {
                return point(place);
            }
        }
        return null;
    }

    private static Point latLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new Point(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), null) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Point point(JsonObject place) {
        JsonObject loc = place.getAsJsonObject("geometry").getAsJsonObject("location");
        return new Point(loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble(), place.get("formatted_address").getAsString());
    }

    private static Point cityPoint(JsonObject city) {
        return new Point(city.get("lat").getAsDouble(), city.get("lng").getAsDouble(), city.get("name").getAsString());
    }

    /** Haversine distance in metres. */
    private static double distance(Point a, Point b) {
        double dLat = Math.toRadians(b.lat() - a.lat());
        double dLng = Math.toRadians(b.lng() - a.lng());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat())) * Math.cos(Math.toRadians(b.lat())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline algorithm over the two points. */
    private static String polyline(Point... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (Point p : points) {
            long lat = Math.round(p.lat() * 1e5);
            long lng = Math.round(p.lng() * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static String duration(long seconds) {
        long mins = Math.max(1, Math.round(seconds / 60.0));
        String m = mins % 60 + (mins % 60 == 1 ? " min" : " mins");
        if (mins < 60) {
            return m;
        }
        return mins / 60 + (mins / 60 == 1 ? " hour " : " hours ") + m;
    }

    private static JsonObject amount(long value, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static JsonElement read(String name) throws IOException {
        return new JsonParser().parse(Files.readString(Paths.get(DIR + name)));
    }

    private static void file(HttpExchange ex, String dir, String name) throws IOException {
        Path root = Paths.get(dir).toAbsolutePath().normalize();
        Path f = root.resolve(name).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found: " + name);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
        ex.getResponseHeaders().add("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f, out);
        }
    }

    private static void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String text) {
        System.out.println("WebStandIn: " + text);
    }
}
