/*
 * Stand-in for the two servers the SDK talks to, which can't be had here: the stream backend
 * (Backend.SERVER_URL, port 1337, reached through the hosts file stubs/hosts) and Amazon S3 (reached
 * through S3Client's endpoint setting, path-style). It keeps in memory what it is sent and answers
 * from it, on this machine's port 1337.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamServer implements HttpHandler {
    public static final int PORT = 1337;

    /** Streams by id, each with its segments and views. */
    public final Map<String, JSONObject> streams = new LinkedHashMap<>();
    /** S3 objects by bucket and key, for example "900sec/abc_seg0.ts". */
    public final Map<String, byte[]> objects = new HashMap<>();
    private HttpServer server;

    public static StreamServer start() throws IOException {
        StreamServer stub = new StreamServer();
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        stub.server.createContext("/", stub);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stream backend and S3 stand-in listening on port " + PORT);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        String[] parts = path.split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST"))
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        int status = 200;
        Object reply;
        try {
            // Only PUT into bucket 900sec is served as S3. A GET of a stored object, or any other
            // bucket, falls to the 404 route, where S3 would return the object or an error of its
            // own.
            if (parts[0].equals("900sec") && method.equals("PUT")) {
                reply = putObject(exchange, path, body);
            } else if (path.equals("stream") && method.equals("POST")) {
                reply = new JSONObject().put("streamID", params.get("streamID")).put("authorID", params.get("authorID"))
                        .put("createdAt", System.currentTimeMillis() / 1000)
                        .put("segments", new JSONArray()).put("views", new JSONArray());
                streams.put(params.get("streamID"), (JSONObject) reply);
            } else if (path.equals("stream/recent")) {
                reply = list(params.get("authorID"), null, 0, 0);
            } else if (path.startsWith("stream/map")) {
                if (parts.length != 3)
                    throw new IllegalArgumentException("a map query needs a point lng,lat");
                String[] point = parts[2].split(",");
                reply = list(null, new double[] {Double.parseDouble(point[0]), Double.parseDouble(point[1])},
                        Double.parseDouble(params.getOrDefault("r", "0")), Long.parseLong(params.getOrDefault("since", "0")));
            } else if (path.equals("segment")) {
                reply = new JSONObject().put("number", Integer.parseInt(params.get("number")))
                        .put("startTime", Double.parseDouble(params.get("startTime")))
                        .put("duration", Double.parseDouble(params.get("duration")))
                        .put("length", Long.parseLong(params.get("length"))).put("remoteFilename", params.get("remoteFilename"));
                stream(params.get("stream")).getJSONArray("segments").put(reply);
            } else if (parts[0].equals("stream") && parts.length == 2) {
                reply = stream(parts[1]);
                if (method.equals("PUT"))
                    ((JSONObject) reply).put("location", new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONObject("location"));
                else if (method.equals("POST"))
                    ((JSONObject) reply).put("stoppedAt", params.get("stoppedAt"));
            } else if (parts[0].equals("stream") && parts.length == 3 && parts[2].equals("view")) {
                reply = new JSONObject().put("viewerID", params.get("viewerID")).put("location", params.get("location"));
                stream(parts[1]).getJSONArray("views").put(reply);
            } else if (parts[0].equals("stream") && parts.length == 3 && parts[2].equals("viewers")) {
                reply = stream(parts[1]).getJSONArray("views");
            } else {
                status = 404;
                reply = new JSONObject().put("error", "no route " + method + " /" + path);
            }
        } catch (JSONException | RuntimeException e) {
            status = e instanceof UnknownStream ? 404 : 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] answer = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static class UnknownStream extends RuntimeException {
        UnknownStream(String id) {
            super("no stream " + id);
        }
    }

    private JSONObject stream(String id) {
        JSONObject stream = streams.get(id);
        if (stream == null)
            throw new UnknownStream(id);
        return stream;
    }

    /**
     * Streams newest first; of one author when authorID is given; near a [lng, lat] point, within
     * radius metres when radius is above 0; created at or after since (UTC seconds).
     */
    private JSONArray list(String authorID, double[] point, double radius, long since) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject stream : streams.values()) {
            if (authorID != null && !authorID.equals(stream.getString("authorID")) || stream.getLong("createdAt") < since)
                continue;
            if (point != null) {
                if (!stream.has("location"))
                    continue;
                JSONArray at = stream.getJSONObject("location").getJSONArray("coordinates");
                if (radius > 0 && metres(point[0], point[1], at.getDouble(0), at.getDouble(1)) > radius)
                    continue;
            }
            found.add(0, stream);
        }
        return new JSONArray(found);
    }

    /** Great-circle distance between two points given in degrees. */
    static double metres(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * Keeps the object and answers with its MD5 as the ETag, which the AWS client checks. A body sent
     * aws-chunked ("size;chunk-signature=..." CRLF data CRLF, until a chunk of size 0) is decoded first.
     */
    private String putObject(HttpExchange exchange, String path, byte[] body) throws IOException {
        // Neither the Authorization header nor the per-chunk signatures are checked here; S3
        // rejects a request whose signature does not match.
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int at = 0;
            while (true) {
                int end = at;
                while (body[end] != '\r')
                    end++;
                int size = Integer.parseInt(new String(body, at, end - at, StandardCharsets.US_ASCII).split(";")[0], 16);
                if (size == 0)
                    break;
                data.write(body, end + 2, size);
                at = end + 2 + size + 2;
            }
            body = data.toByteArray();
        }
        objects.put(path, body);
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body))
                md5.append(String.format("%02x", b));
            exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return "";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        return values;
    }
}
