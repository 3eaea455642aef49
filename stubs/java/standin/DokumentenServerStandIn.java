/*
 * Each request to /file is parsed from its raw query string and needs a non-blank securityToken
 * and a numeric dokumentVersionId. A GET then streams the stored file along with its length. A
 * POST copies the body into a temporary file in the same folder and checks its CRC32 against the
 * checksum as a decimal number. Only on a match is the temporary file moved over the version's
 * file in one atomic step, so a failed or mismatched upload leaves any stored version as it was.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Stand-in for the document server: serves the interface of stubs/dokumentenserver.yaml on the
 * JDK's HTTP server and stores each file in a folder under its version id. Servers started on one
 * folder act as one replicated store. Tokens are not checked against the data model, only
 * required.
 *
 * Start: java stubs/java/standin/DokumentenServerStandIn.java PORT FOLDER
 */
public class DokumentenServerStandIn {

    private final HttpServer server;
    private final Path ablage;

    public DokumentenServerStandIn(final int port, final Path ablage) throws IOException {
        this.ablage = ablage;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/actuator/health", this::health);
        server.createContext("/file", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(final String[] args) throws IOException {
        final Path ablage = Files.createDirectories(Path.of(args[1]));
        final DokumentenServerStandIn standIn = new DokumentenServerStandIn(Integer.parseInt(args[0]), ablage);
        standIn.start();
        System.out.println("Dokumentenserver stand-in on port " + standIn.getPort() + ", folder " + ablage.toAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** UP while the storage folder is usable, DOWN otherwise. */
    private void health(final HttpExchange exchange) throws IOException {
        final boolean up = Files.isDirectory(ablage) && Files.isWritable(ablage);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        antworte(exchange, up ? 200 : 503, "{\"status\":\"" + (up ? "UP" : "DOWN") + "\"}");
    }

    private void file(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final String token = query.get("securityToken");
            if (token == null || token.isBlank()) {
                antworte(exchange, 401, "securityToken missing");
                return;
            }
            final long versionId;
            try {
                versionId = Long.parseLong(query.get("dokumentVersionId"));
            } catch (final NumberFormatException e) {
                antworte(exchange, 400, "dokumentVersionId missing or invalid");
                return;
            }
            final Path datei = ablage.resolve(Long.toString(versionId));
            if ("GET".equals(exchange.getRequestMethod())) {
                sende(exchange, datei, versionId);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                speichere(exchange, datei, query.get("checksum"));
            } else {
                antworte(exchange, 405, "");
            }
        }
    }

    private void sende(final HttpExchange exchange, final Path datei, final long versionId) throws IOException {
        if (!Files.isRegularFile(datei)) {
            antworte(exchange, 404, "dokument_version " + versionId + " not stored here");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"dokumentversion-" + versionId + "\"");
        exchange.sendResponseHeaders(200, Files.size(datei));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(datei, out);
        }
    }

    /** Stores the body only when its CRC32 matches the checksum sent with it. */
    private void speichere(final HttpExchange exchange, final Path datei, final String checksum) throws IOException {
        final Path temp = Files.createTempFile(ablage, "upload-", ".tmp");
        try {
            final CRC32 crc = new CRC32();
            try (InputStream in = new CheckedInputStream(exchange.getRequestBody(), crc)) {
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            }
            if (checksum == null || !checksum.equals(Long.toString(crc.getValue()))) {
                antworte(exchange, 400, "checksum " + checksum + " does not match " + crc.getValue());
                return;
            }
            Files.move(temp, datei, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            exchange.sendResponseHeaders(204, -1);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    public static void antworte(final HttpExchange exchange, final int status, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(final String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (final String paar : rawQuery.split("&")) {
                final int gleich = paar.indexOf('=');
                if (gleich > 0) {
                    query.put(URLDecoder.decode(paar.substring(0, gleich), StandardCharsets.UTF_8),
                            URLDecoder.decode(paar.substring(gleich + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
