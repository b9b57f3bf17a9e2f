// Stand-in for the public OSRM routing server that NavForegroundService asks for a reroute (these
// machines cannot reach it). It listens on 127.0.0.1 and answers the same request,
// GET /route/v1/driving/{lng},{lat};{lng},{lat}, in the same JSON shape, with a route computed
// from the two points: a leg along the start's latitude, a turn, and a leg along the
// destination's longitude, with their depart, turn and arrive steps.
package osrm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RoutingServer {
    private static final String PATH = "/route/v1/driving/";
    /** Metres per second, for the durations. */
    private static final double SPEED = 10;

    private RoutingServer() {}

    /** Serves on 127.0.0.1 at port (0: any free one); the caller stops it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            int status = 200;
            String body;
            try { body = route(exchange.getRequestURI().getPath().substring(PATH.length())); }
            catch (RuntimeException e) { status = 400; body = "{\"code\":\"InvalidQuery\",\"message\":\"two points lng,lat;lng,lat\"}"; }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("routing stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static String route(String coordinates) {
        String[] points = coordinates.split(";");
        if (points.length != 2) throw new IllegalArgumentException("points");
        double[] from = point(points[0]), to = point(points[1]), corner = {to[0], from[1]};
        double first = metres(from, corner), second = metres(corner, to), total = first + second;
        List<String> path = new ArrayList<>(), steps = new ArrayList<>();
        path.add(json(from));
        boolean turns = first > 0 && second > 0;
        steps.add(step(turns ? first : total, "depart", null, from));
        if (turns) {
            path.add(json(corner));
            // Heading east or west, then north or south: a positive cross product turns left.
            steps.add(step(second, "turn", (to[0] - from[0]) * (to[1] - from[1]) > 0 ? "left" : "right", corner));
        }
        path.add(json(to));
        steps.add(step(0, "arrive", null, to));
        String totals = String.format(Locale.ROOT, "\"distance\":%.1f,\"duration\":%.1f", total, total / SPEED);
        return "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + String.join(",", path)
            + "]}," + totals + ",\"legs\":[{" + totals + ",\"steps\":[" + String.join(",", steps) + "]}]}]}";
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) throw new IllegalArgumentException("point");
        double lng = Double.parseDouble(parts[0]), lat = Double.parseDouble(parts[1]);
        if (!(Math.abs(lng) <= 180) || !(Math.abs(lat) <= 90)) throw new IllegalArgumentException("point");
        return new double[] {lng, lat};
    }

    /** Great-circle distance between two lng,lat points. */
    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]), dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_008.8 * Math.asin(Math.sqrt(h));
    }

    private static String json(double[] p) { return String.format(Locale.ROOT, "[%.6f,%.6f]", p[0], p[1]); }

    private static String step(double distance, String type, String modifier, double[] at) {
        return String.format(Locale.ROOT, "{\"distance\":%.1f,\"duration\":%.1f,\"maneuver\":{\"type\":\"%s\",%s\"location\":%s}}",
            distance, distance / SPEED, type, modifier == null ? "" : "\"modifier\":\"" + modifier + "\",", json(at));
    }
}
