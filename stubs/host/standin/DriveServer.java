/*
 * Replacement for Google Drive's server, which can't be had here: an HTTP server on this machine
 * (loopback, a free port) that answers the Drive v3 requests that DriveSync makes: a resumable
 * create with media, list, download with alt=media, and delete. Files are kept in memory per
 * account, the account being the bearer token that the sign-in stand-in hands out, so that two
 * devices signed in to one account share them. The start and the tests point the app at it with
 * the clipboard.drive.url system property.
 */
package standin;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Serves every request under one lock, taking the bearer token itself as the account without
 * checking it and keeping each account's files under random ids. A resumable POST stores the sent
 * metadata, defaulting its MIME type to X-Upload-Content-Type or application/octet-stream, and
 * returns an upload URL. Each PUT appends its body and answers 308 with the received Range until
 * the Content-Range total is reached, as Drive does; it then files the upload and returns its
 * metadata with the new id and size. Listing ignores every parameter but spaces, returning the
 * app-data files for appDataFolder and the other files otherwise, all in one page with no query
 * filtering. Unknown paths and ids give 404, any method on a file other than DELETE or a media GET
 * gives 405, and a RuntimeException while handling gives a 500 carrying its text.
 */
public class DriveServer {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";

    /** A file as stored: its metadata and content. */
    private static class Stored {
        File metadata;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String account;
    }

    private final HttpServer server;
    private final Map<String, Map<String, Stored>> accounts = new HashMap<>();
    private final Map<String, Stored> uploads = new HashMap<>();

    private DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static DriveServer start() throws IOException {
        return new DriveServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The names of the files that an account's app-data folder holds. */
    public synchronized List<String> appDataNames(String accountName) {
        List<String> names = new ArrayList<>();
        for (Stored file : files(ShadowGoogleAuthUtil.TOKEN_PREFIX + accountName).values()) {
            if (isAppData(file.metadata)) {
                names.add(file.metadata.getName());
            }
        }
        return names;
    }

    /** How many files all accounts hold. */
    public synchronized int fileCount() {
        int count = 0;
        for (Map<String, Stored> files : accounts.values()) {
            count += files.size();
        }
        return count;
    }

    private Map<String, Stored> files(String account) {
        return accounts.computeIfAbsent(account, key -> new LinkedHashMap<>());
    }

    private static boolean isAppData(File metadata) {
        return metadata.getParents() != null && metadata.getParents().contains("appDataFolder");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            sendJson(exchange, 401, error(401, "Login Required"));
            return;
        }
        String account = auth.substring("Bearer ".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, Stored> files = files(account);

        if (path.equals(UPLOAD) && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
            Stored upload = new Stored();
            upload.account = account;
            byte[] body = body(exchange);
            upload.metadata = body.length == 0 ? new File() : JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class);
            String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (upload.metadata.getMimeType() == null) {
                upload.metadata.setMimeType(type == null ? "application/octet-stream" : type);
            }
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().set("Location", url() + UPLOAD.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, null, new byte[0]);
        } else if (path.equals(UPLOAD) && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
            Stored upload = uploads.get(query.get("upload_id"));
            if (!upload.account.equals(account)) {
                sendJson(exchange, 403, error(403, "Not the uploader"));
                return;
            }
            upload.content.write(body(exchange));
            // Content-Range: "bytes first-last/total", "bytes */total" or a total of "*" while unknown.
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            String total = range == null ? String.valueOf(upload.content.size()) : range.substring(range.indexOf('/') + 1);
            if (total.equals("*") || upload.content.size() < Long.parseLong(total)) {
                if (upload.content.size() > 0) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
                }
                send(exchange, 308, null, new byte[0]);
                return;
            }
            uploads.remove(query.get("upload_id"));
            upload.metadata.setId(UUID.randomUUID().toString().replace("-", ""));
            upload.metadata.setSize((long) upload.content.size());
            files.put(upload.metadata.getId(), upload);
            sendJson(exchange, 200, upload.metadata);
        } else if (path.equals(FILES) && method.equals("GET")) {
            boolean appData = "appDataFolder".equals(query.get("spaces"));
            List<File> listed = new ArrayList<>();
            for (Stored file : files.values()) {
                if (isAppData(file.metadata) == appData) {
                    listed.add(file.metadata);
                }
            }
            sendJson(exchange, 200, new FileList().setFiles(listed));
        } else if (path.startsWith(FILES + "/") && files.containsKey(path.substring(FILES.length() + 1))) {
            String id = path.substring(FILES.length() + 1);
            if (method.equals("DELETE")) {
                files.remove(id);
                send(exchange, 204, null, null);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                Stored file = files.get(id);
                send(exchange, 200, file.metadata.getMimeType(), file.content.toByteArray());
            } else {
                sendJson(exchange, 405, error(405, "Method not allowed"));
            }
        } else {
            sendJson(exchange, 404, error(404, "File not found: " + path));
        }
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> body = new HashMap<>();
        body.put("error", error);
        return body;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", JSON.toByteArray(body));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
