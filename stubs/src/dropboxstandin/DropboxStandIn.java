/*
 * Serves Dropbox API calls from a local directory. Each request under /2/ goes to handle, which
 * rejects empty or revoked tokens and reads the argument from Dropbox-API-Arg or the body. It then
 * dispatches on the endpoint path to folder, file and thumbnail operations that all reply through
 * send. The context handler turns any exception into a 500 and always closes the exchange.
 */
package dropboxstandin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Stand-in for Dropbox's API v2 servers, which can't be had here: an HTTP server on 127.0.0.1 at a
 * free port that keeps folders and files in a directory and answers only the endpoints the app
 * calls, in the shapes that dropbox-core-sdk 3.1.5 sends and parses (errors as 409 with
 * error_summary and error, a bad or revoked token as 401). Any bearer token is taken until it is
 * revoked. Tests start it and point the app at it with the system property dropbox.host.
 */
public class DropboxStandIn {
    /** Small, so that listings page and the app's cursor loop runs. */
    public static final int PAGE_SIZE = 2;

    private final File root;
    private final HttpServer server;
    private final Set<String> revokedTokens = new HashSet<>();
    private final JsonFactory json = new JsonFactory();

    public DropboxStandIn(File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** host:port, the value for dropbox.host */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored file or folder at a Dropbox path such as /album/1.png */
    public File file(String path) {
        // Paths resolve through the host file system as given, so case matters where that file
        // system is case-sensitive, whereas Dropbox matches paths without regard to case.
        return new File(root, path);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        synchronized (revokedTokens) {
            if (token.isEmpty() || revokedTokens.contains(token)) {
                send(exchange, 401, "application/json",
                        "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}".getBytes("UTF-8"));
                return;
            }
        }

        // RPC endpoints take their argument as the body, content endpoints in Dropbox-API-Arg
        String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        Map<String, Object> arg = argHeader != null ? parse(argHeader) : parse(readAll(exchange.getRequestBody()));

        switch (endpoint) {
            case "/2/auth/token/revoke":
                synchronized (revokedTokens) {
                    revokedTokens.add(token);
                }
                sendJson(exchange, "null");
                return;
            case "/2/files/list_folder": {
                String path = (String) arg.get("path");
                // A path that names a file also gets not_found here, where Dropbox answers with a
                // not_folder lookup error.
                if (!file(path).isDirectory()) {
                    sendError(exchange, "path/not_found/", "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}");
                    return;
                }
                sendPage(exchange, path, 0);
                return;
            }
            case "/2/files/list_folder/continue": {
                String cursor = (String) arg.get("cursor");
                int colon = cursor.indexOf(':');
                // The cursor is plain text of the form offset:path, such as 2:/garage, unlike
                // Dropbox's opaque cursors. A malformed cursor throws here and becomes a 500.
                sendPage(exchange, cursor.substring(colon + 1), Integer.parseInt(cursor.substring(0, colon)));
                return;
            }
            case "/2/files/create_folder_v2": {
                String path = (String) arg.get("path");
                if (file(path).exists()) {
                    if (!Boolean.TRUE.equals(arg.get("autorename"))) {
                        sendError(exchange, "path/conflict/folder/", "{\".tag\": \"path\", \"path\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"folder\"}}}");
                        return;
                    }
                    String base = path;
                    for (int n = 1; file(path).exists(); n++) {
                        path = base + " (" + n + ")";
                    }
                }
                file(path).mkdirs();
                sendJson(exchange, "{\"metadata\": " + metadata(path) + "}");
                return;
            }
            case "/2/files/delete_v2": {
                String path = (String) arg.get("path");
                if (!file(path).exists()) {
                    sendError(exchange, "path_lookup/not_found/", "{\".tag\": \"path_lookup\", \"path_lookup\": {\".tag\": \"not_found\"}}");
                    return;
                }
                String metadata = metadata(path);
                delete(file(path));
                sendJson(exchange, "{\"metadata\": " + metadata + "}");
                return;
            }
            case "/2/files/upload": {
                String path = (String) arg.get("path");
                if (file(path).exists() && !"overwrite".equals(arg.get("mode"))) {
                    sendError(exchange, "path/conflict/file/", "{\".tag\": \"path\", \"reason\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}, \"upload_session_id\": \"\"}");
                    return;
                }
                file(path).getParentFile().mkdirs();
                Files.copy(exchange.getRequestBody(), file(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
                sendJson(exchange, metadata(path));
                return;
            }
            case "/2/files/download":
            case "/2/files/get_thumbnail": {
                String path = (String) arg.get("path");
                if (!file(path).isFile()) {
                    sendError(exchange, "path/not_found/", "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}");
                    return;
                }
                byte[] body = Files.readAllBytes(file(path).toPath());
                if (endpoint.endsWith("get_thumbnail")) {
                    body = thumbnail(body, arg.get("size") == null ? "w64h64" : (String) arg.get("size"));
                    if (body == null) {
                        sendError(exchange, "unsupported_image/", "{\".tag\": \"unsupported_image\"}");
                        return;
                    }
                }
                exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(path));
                send(exchange, 200, "application/octet-stream", body);
                return;
            }
            default:
                send(exchange, 400, "text/plain", ("Unknown API function: " + endpoint).getBytes("UTF-8"));
        }
    }

    /** One page of a folder's entries, sorted by name, from offset on. */
    private void sendPage(HttpExchange exchange, String path, int offset) throws IOException {
        String[] names = file(path).list();
        Arrays.sort(names);
        int end = Math.min(names.length, offset + PAGE_SIZE);
        List<String> entries = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            entries.add(metadata(path + "/" + names[i]));
        }
        sendJson(exchange, "{\"entries\": [" + String.join(", ", entries) + "], \"cursor\": " + quote(end + ":" + path)
                + ", \"has_more\": " + (end < names.length) + "}");
    }

    /** Metadata of a stored file or folder, with its .tag */
    private String metadata(String path) throws IOException {
        File file = file(path);
        StringWriter out = new StringWriter();
        JsonGenerator g = json.createGenerator(out);
        g.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
        g.writeStartObject();
        g.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
        g.writeStringField("name", file.getName());
        // The id is a hash of the lowercased path, so it changes when a path changes, unlike
        // Dropbox ids, which stay with the file.
        g.writeStringField("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        g.writeStringField("path_lower", path.toLowerCase());
        g.writeStringField("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            g.writeStringField("client_modified", modified);
            g.writeStringField("server_modified", modified);
            g.writeStringField("rev", String.format("%016x", file.lastModified()));
            g.writeNumberField("size", file.length());
        }
        g.writeEndObject();
        g.close();
        return out.toString();
    }

    /** A JPEG of the image scaled down to fit the size (such as w64h64), or null if not an image */
    private static byte[] thumbnail(byte[] image, String size) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        if (source == null) {
            return null;
        }
        String[] box = size.substring(1).split("h");
        double scale = Math.min(1.0, Math.min(Double.parseDouble(box[0]) / source.getWidth(), Double.parseDouble(box[1]) / source.getHeight()));
        int width = Math.max(1, (int) (source.getWidth() * scale));
        int height = Math.max(1, (int) (source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpeg", out);
        return out.toByteArray();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private void sendError(HttpExchange exchange, String summary, String error) throws IOException {
        send(exchange, 409, "application/json", ("{\"error_summary\": " + quote(summary) + ", \"error\": " + error + "}").getBytes("UTF-8"));
    }

    private void sendJson(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String quote(String value) throws IOException {
        StringWriter out = new StringWriter();
        try (JsonGenerator g = json.createGenerator(out)) {
            g.writeString(value);
        }
        return out.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The top-level fields of a JSON object argument (strings, booleans, numbers; others skipped) */
    private Map<String, Object> parse(String body) throws IOException {
        Map<String, Object> fields = new HashMap<>();
        try (JsonParser p = json.createParser(body)) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                return fields;
            }
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                JsonToken value = p.nextToken();
                if (value == JsonToken.VALUE_STRING) {
                    fields.put(name, p.getText());
                } else if (value == JsonToken.VALUE_TRUE || value == JsonToken.VALUE_FALSE) {
                    fields.put(name, p.getBooleanValue());
                } else {
                    p.skipChildren();
                }
            }
        }
        return fields;
    }
}
