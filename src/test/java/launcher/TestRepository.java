/*
 * Tests build a fake update site here: file stores content and returns a manifest entry, manifest
 * wraps those entries into the top-level JSON, and the server answers from construction until
 * close releases the port.
 */
package launcher;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Repositório de atualização dos testes: servidor HTTP em 127.0.0.1, numa porta livre,
 * servindo os arquivos de uma pasta temporária.
 */
final class TestRepository implements AutoCloseable {

    private final Path root;
    private final HttpServer server;

    TestRepository(Path root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped so the request path resolves inside root; anything that
            // is not a regular file gets 404 with no body.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            // HTML files get text/html and everything else application/octet-stream, letting tests
            // serve a page where a binary is expected.
            exchange.getResponseHeaders().set("Content-Type",
                    file.toString().endsWith(".html") ? "text/html" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    String url() {
        // The port is read back from the bound address because 0 was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Grava o arquivo em jars/ e devolve sua entrada de manifesto com o SHA-256 do conteúdo. */
    String file(String name, String content) throws Exception {
        Path file = root.resolve("jars").resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        // The entry keeps the name exactly as given, so names with slashes or .. reach the
        // manifest unchanged while the file lands at the resolved path.
        return "{\"nome\": \"" + name + "\", \"hash\": \"" + sha256(content) + "\"}";
    }

    /** Grava topbuilderupdate.json com a versão e os grupos dados. */
    String manifest(String version, String groups) throws IOException {
        String json = "{\"platformVersion\": \"" + version + "\", " + groups + "}";
        Files.writeString(root.resolve("topbuilderupdate.json"), json);
        return json;
    }

    static String sha256(String content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
