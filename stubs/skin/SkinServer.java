// Stand-in for the skin service (profile and skin upload): HTTPS on 127.0.0.1:443, reached under
// the fixed host names through -Djdk.net.hosts.file. Run as: java SkinServer.java KEYSTORE PASSWORD DIR
// The access token of the openauth stand-in starts with the profile id ("<id>.<random>").
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SkinServer {
    static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Path.of(args[2]);
        Files.createDirectories(dir);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/session/minecraft/profile/", SkinServer::profile);
        server.createContext("/minecraft/profile/skins", SkinServer::upload);
        server.createContext("/textures/", SkinServer::texture);
        server.start();
    }

    static boolean isId(String id) {
        return id.matches("[0-9a-f]{32}");
    }

    static void profile(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/session/minecraft/profile/".length());
        if (!isId(id)) {
            send(exchange, 400, "text/plain", "bad id".getBytes());
            return;
        }
        String textures = "{}";
        if (Files.exists(dir.resolve(id + ".png"))) {
            // Unlike the real session service, the textures value holds no timestamp or
            // profileName, and the skin URL points back at the session host rather than a separate
            // textures host.
            textures = "{\"SKIN\":{\"url\":\"https://sessionserver.mojang.com/textures/" + id + ".png\"}}";
        }
        String value = Base64.getEncoder().encodeToString(("{\"profileId\":\"" + id + "\",\"textures\":" + textures + "}").getBytes(StandardCharsets.UTF_8));
        String body = "{\"id\":\"" + id + "\",\"properties\":[{\"name\":\"textures\",\"value\":\"" + value + "\"}]}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void upload(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The profile id is taken from the bearer token's prefix without checking the token,
        // whereas the real service validates the token itself.
        String id = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).split("\\.")[0] : "";
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || !isId(id) || type == null || !type.contains("boundary=")) {
            send(exchange, 401, "text/plain", "unauthorized".getBytes());
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // Only the part named file is read; a variant part, which the real upload endpoint
        // accepts, is ignored, and the image content is not checked.
        int part = text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part) + 4;
        int end = start < 4 ? -1 : text.indexOf(new String(delimiter, StandardCharsets.ISO_8859_1), start);
        if (end < 0) {
            send(exchange, 400, "text/plain", "no file part".getBytes());
            return;
        }
        Files.write(dir.resolve(id + ".png"), Arrays.copyOfRange(body, start, end));
        send(exchange, 200, "application/json", ("{\"id\":\"" + id + "\"}").getBytes());
    }

    static void texture(HttpExchange exchange) throws IOException {
        String name = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
        Path file = dir.resolve(name);
        if (!isId(name.replace(".png", "")) || !Files.exists(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
