// Stand-in for the 9000INC website, Mojang's profile/session API and MineSkin's generate API, for the 9000MCAuth console and tests.
package standin.website;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server answering the website's bridge routes, Mojang's profile and session routes
 * and MineSkin's generate route, with a console on standard input. Every answer is computed
 * from the request and the data loaded from data.json (kept in memory and editable with set).
 */
public final class Website implements AutoCloseable {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String ALIAS = "website";

    /** An HTTP failure answered as {"error": message}. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JsonElement value) {
            return new Reply(status, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    final Object lock = new Object();
    final JsonObject data;
    private final HttpsServer server;
    private final ExecutorService pool;
    private final int port;
    private final Bridge bridge;
    private final Mojang mojang;
    private final ThreadLocal<StringBuilder> capture = new ThreadLocal<>();

    private Website(JsonObject data, Path workDir, int requestedPort) throws Exception {
        this.data = data;
        for (String field : List.of("token", "server_key", "environment")) {
            if (!data.has(field) || !data.get(field).isJsonPrimitive()) throw new IOException("data.json lacks " + field);
        }
        // The TLS certificate is the self-signed localhost one that trustStore makes, so a client
        // must trust website-truststore.p12, unlike the real services, whose certificates chain to
        // public authorities.
        KeyStore keys = load(trustStore(workDir).resolveSibling("website-keystore.p12"));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(requestedPort), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        pool = Executors.newFixedThreadPool(8, task -> {
            Thread thread = new Thread(task, "website-standin");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        port = server.getAddress().getPort();
        bridge = new Bridge(this);
        mojang = new Mojang(this);
    }

    /** Starts the site on the port (0 picks a free one) with the data file and key-store folder. */
    public static Website start(int port, Path dataJson, Path workDir) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(dataJson, StandardCharsets.UTF_8)).getAsJsonObject();
        Website site = new Website(data, workDir, port);
        site.bridge.checkPacks();
        site.server.start();
        site.out("listening on " + site.baseUrl());
        return site;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--trust-store")) { // make the key and trust stores only
            System.out.println(trustStore(Path.of(args[1])));
            return;
        }
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: java -jar website-standin.jar <port> <data.json> [work-dir] | --trust-store <work-dir>");
            System.exit(2);
        }
        Website site = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args.length == 3 ? args[2] : "."));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The server keeps running after the console closes; its dispatcher thread holds the JVM.
        for (String line; (line = console.readLine()) != null; ) site.execute(line);
    }

    public String baseUrl() { return "https://localhost:" + port; }
    public String token() { synchronized (lock) { return data.get("token").getAsString(); } }
    public String serverKey() { synchronized (lock) { return data.get("server_key").getAsString(); } }
    public String environment() { synchronized (lock) { return data.get("environment").getAsString(); } }

    /** Runs one console line and returns what it printed. */
    public String execute(String consoleLine) {
        StringBuilder printed = new StringBuilder();
        capture.set(printed);
        try {
            String line = consoleLine.strip();
            String[] words = line.split("\\s+", 3);
            synchronized (lock) {
                switch (words[0]) {
                    case "" -> { }
                    case "verify" -> bridge.verify(argument(words, 1, "verify <name>"));
                    case "discord" -> bridge.queueDiscord(argument(words, 1, "discord <author> <text>"), argument(words, 2, "discord <author> <text>"));
                    case "reward" -> {
                        String[] parts = line.split("\\s+");
                        if (parts.length < 4 || parts.length > 5 || parts.length == 5 && !parts[4].equals("custom")) throw new IllegalArgumentException("usage: reward <name> <MATERIAL> <amount> [custom]");
                        bridge.reward(parts[1], parts[2], Integer.parseInt(parts[3]), parts.length == 5);
                    }
                    case "set" -> set(argument(words, 1, "set <dotted.path> <json>"), argument(words, 2, "set <dotted.path> <json>"));
                    case "show" -> bridge.show();
                    default -> out("commands: verify <name> | discord <author> <text> | reward <name> <MATERIAL> <amount> [custom] | set <dotted.path> <json> | show");
                }
            }
        } catch (RuntimeException error) {
            out("error: " + error.getMessage());
        } finally {
            capture.remove();
        }
        return printed.toString();
    }

    private static String argument(String[] words, int index, String usage) {
        if (words.length <= index || words[index].isBlank()) throw new IllegalArgumentException("usage: " + usage);
        return words[index];
    }

    /** Replaces the value at a dotted path (object keys or array indexes); text that is not JSON is taken as a string. */
    private void set(String path, String text) {
        JsonElement value;
        try {
            value = JsonParser.parseString(text);
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && !text.strip().startsWith("\"")) value = new JsonPrimitive(text);
        } catch (RuntimeException notJson) {
            value = new JsonPrimitive(text);
        }
        String[] keys = path.split("\\.");
        JsonElement node = data;
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement next = child(node, keys[i]);
            if (next == null || next.isJsonPrimitive() || next.isJsonNull()) throw new IllegalArgumentException("no object or list at " + keys[i]);
            node = next;
        }
        String last = keys[keys.length - 1];
        if (node.isJsonArray()) node.getAsJsonArray().set(index(node.getAsJsonArray(), last), value);
        else node.getAsJsonObject().add(last, value);
        out("set " + path + " = " + GSON.toJson(value));
    }

    private static JsonElement child(JsonElement node, String key) {
        if (node.isJsonObject()) return node.getAsJsonObject().get(key);
        JsonArray array = node.getAsJsonArray();
        return array.get(index(array, key));
    }

    private static int index(JsonArray array, String key) {
        int index = Integer.parseInt(key);
        if (index < 0 || index >= array.size()) throw new IllegalArgumentException("index " + key + " out of range");
        return index;
    }

    /** Prints one line prefixed [website], also into the current console capture. */
    void out(String text) {
        String line = "[website] " + text.replace('\n', ' ');
        synchronized (System.out) { System.out.println(line); }
        StringBuilder printed = capture.get();
        if (printed != null) printed.append(line).append('\n');
    }

    @Override public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            Reply reply;
            try {
                byte[] body = readBody(exchange.getRequestBody());
                synchronized (lock) { reply = route(exchange, body); }
            } catch (Fail failure) {
                reply = error(failure.status, failure.getMessage());
            } catch (RuntimeException invalid) {
                reply = error(400, "Invalid request: " + invalid.getClass().getSimpleName());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(reply.body()); }
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.startsWith("/api/minecraft/") && !path.equals("/api/minecraft/resource-pack/download")) {
            if (!method.equals("POST")) throw new Fail(405, "Use POST.");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!("Bearer " + data.get("token").getAsString()).equals(authorization)) {
                out("refused " + path + ": unauthorized");
                return error(401, "unauthorized");
            }
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            return switch (path) {
                case "/api/minecraft/sync" -> Reply.json(200, bridge.sync(request));
                case "/api/minecraft/appearance" -> Reply.json(200, bridge.appearance(request));
                case "/api/minecraft/discord/exchange" -> Reply.json(200, bridge.exchange(request));
                default -> error(404, "not found");
            };
        }
        if (path.equals("/api/minecraft/resource-pack/download") && method.equals("GET")) return bridge.download(query);
        // Mojang's and MineSkin's routes are served on this one host under the /mojang, /session
        // and /mineskin prefixes, which substring strips by length; the real services answer the
        // same paths without these prefixes, each on its own host.
        if (path.startsWith("/mojang/users/profiles/minecraft/") && method.equals("GET")) return mojang.profile(path.substring(33));
        if (path.startsWith("/session/session/minecraft/profile/") && method.equals("GET")) return mojang.session(path.substring(35), query);
        if (path.equals("/mineskin/v2/generate") && method.equals("POST")) {
            return mojang.generate(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return error(404, "not found");
    }

    static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return Reply.json(status, body);
    }

    private static byte[] readBody(InputStream input) throws IOException {
        byte[] body = input.readNBytes(4 * 1024 * 1024 + 1);
        if (body.length > 4 * 1024 * 1024) throw new Fail(413, "Request too large.");
        return body;
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static String sha256(String text) { return sha256(text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Makes <work-dir>/website-keystore.p12 (self-signed, CN=localhost, SAN dns:localhost and
     * ip:127.0.0.1, through keytool) when missing, and <work-dir>/website-truststore.p12 holding
     * just its certificate as a trusted entry; both PKCS12 with password changeit.
     */
    public static synchronized Path trustStore(Path workDir) throws Exception {
        Path folder = workDir.toAbsolutePath().normalize();
        Files.createDirectories(folder);
        Path keyStore = folder.resolve("website-keystore.p12"), trustStore = folder.resolve("website-truststore.p12");
        if (!Files.exists(keyStore)) {
            Path temporary = folder.resolve("website-keystore.p12." + ProcessHandle.current().pid() + ".tmp");
            Files.deleteIfExists(temporary);
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", temporary.toString(),
                    "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output.strip());
            if (Files.exists(keyStore)) Files.delete(temporary); // another process made it meanwhile
            else Files.move(temporary, keyStore, StandardCopyOption.ATOMIC_MOVE);
        }
        Certificate certificate = load(keyStore).getCertificate(ALIAS);
        if (!Files.exists(trustStore) || !certificate.equals(load(trustStore).getCertificate(ALIAS))) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry(ALIAS, certificate);
            Path temporary = folder.resolve("website-truststore.p12." + ProcessHandle.current().pid() + ".tmp");
            try (OutputStream output = Files.newOutputStream(temporary)) { trusted.store(output, PASSWORD); }
            Files.move(temporary, trustStore, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        return trustStore;
    }

    private static KeyStore load(Path path) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(path)) { store.load(input, PASSWORD); }
        return store;
    }
}
