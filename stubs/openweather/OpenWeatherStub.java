/*
 * Stand-in for OpenWeather's current-weather endpoint, for runs and tests on this machine. It
 * answers GET /data/2.5/weather?lat=&lon=&units=&appid= on loopback with the observation of the
 * nearest place in a data file (observations.csv beside it), the temperature converted to the
 * units asked: imperial °F, metric °C, else kelvin. Without appid it answers 401.
 *
 * Start: java stubs/openweather/OpenWeatherStub.java [port] [data file]
 */
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherStub {

    /** One row of the data file: name,lat,lon,weather id,temperature in °C. */
    private static class Observation {
        String name;
        double lat, lon, celsius;
        int id;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/openweather/observations.csv");
        HttpServer server = start(port, data);
        System.out.println("OpenWeather stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves the data file on 127.0.0.1 at port (0 picks a free one). */
    public static HttpServer start(int port, Path data) throws IOException {
        List<Observation> observations = read(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, observations));
        server.start();
        return server;
    }

    private static List<Observation> read(Path data) throws IOException {
        List<Observation> observations = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split(",");
            if (line.startsWith("#") || fields.length < 5) {
                continue;
            }
            Observation observation = new Observation();
            observation.name = fields[0];
            observation.lat = Double.parseDouble(fields[1]);
            observation.lon = Double.parseDouble(fields[2]);
            observation.id = Integer.parseInt(fields[3]);
            observation.celsius = Double.parseDouble(fields[4]);
            observations.add(observation);
        }
        return observations;
    }

    private static void answer(HttpExchange exchange, List<Observation> observations) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }

        // Any non-empty appid is accepted in this stub; the real service also answers 401 for a
        // key it does not recognise.
        if (query.getOrDefault("appid", "").isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }

        Observation nearest = null;
        double best = Double.MAX_VALUE;
        for (Observation observation : observations) {
            double dLat = observation.lat - lat;
            double dLon = (observation.lon - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = observation;
            }
        }

        String units = query.getOrDefault("units", "");
        double temp = units.equals("imperial") ? nearest.celsius * 9 / 5 + 32
                : units.equals("metric") ? nearest.celsius : nearest.celsius + 273.15;
        // The body carries only weather[0].id, main.temp and name; the real service's answer holds
        // many more fields, such as coord, wind and sys, which this stub never sends.
        send(exchange, 200, String.format(Locale.US,
                "{\"weather\":[{\"id\":%d}],\"main\":{\"temp\":%.2f},\"name\":\"%s\"}",
                nearest.id, temp, nearest.name));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
