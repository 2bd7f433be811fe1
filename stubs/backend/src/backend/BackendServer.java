// Stand-in for the servers that the app calls and that cannot be had here: ip-api.com, the app's
// backend mirrors api-one..api-four.example and api.example (HTTPS), logs.example, and the VPN
// servers that its configs name. It answers on 127.0.0.1 as an HTTP and HTTPS proxy (the JVM's
// http(s).proxyHost/Port settings point the app at it; HTTPS is answered with a certificate for
// api.example and the mirrors from the trust store that javax.net.ssl.trustStore names), from a
// JSON data file of servers, ad servers, app settings and an ip-api table. Each port in the data's "exits" stands for a
// working VPN server and proxies the same way; a server whose port is not there is dead.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    private static BackendServer running;
    /** The bodies of the success logs received, in order. */
    public final List<JsonObject> successLogs = new CopyOnWriteArrayList<>();
    /** Each request received: method, scheme, host and path. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<String> failed = ConcurrentHashMap.newKeySet();
    private final Map<Integer, ServerSocket> ports = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final HttpsServer https;
    private volatile JsonObject data;

    private BackendServer() throws Exception {
        InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(local, 0);
        https = HttpsServer.create(local, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /**
     * Serves the data file (on the first call, starts the server on the port that http.proxyPort
     * names); what was reported or logged before is forgotten.
     */
    public static synchronized BackendServer serve(String dataFile) throws Exception {
        if (running == null) running = new BackendServer();
        running.load(dataFile);
        return running;
    }

    private synchronized void load(String dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get(dataFile))).getAsJsonObject();
        failed.clear();
        successLogs.clear();
        requests.clear();
        List<Integer> wanted = new ArrayList<>();
        wanted.add(Integer.getInteger("http.proxyPort"));
        data.getAsJsonArray("exits").forEach(port -> wanted.add(port.getAsInt()));
        for (Integer port : new ArrayList<>(ports.keySet())) {
            if (!wanted.contains(port)) ports.remove(port).close();
        }
        for (Integer port : wanted) {
            if (!ports.containsKey(port)) listen(port);
        }
    }

    private void listen(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ports.put(port, serverSocket);
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    daemon(() -> proxy(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    /** A proxy connection: CONNECT is tunnelled to the HTTPS server, a plain request goes to the HTTP one. */
    private void proxy(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            boolean tunnel = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            // A real proxy connects to the host and port named in the request. This one ignores
            // them and always connects to its own HTTPS server for CONNECT and to its own HTTP
            // server otherwise, so handle answers for every host.
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(),
                    (tunnel ? https.getAddress() : http.getAddress()).getPort())) {
                if (tunnel) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    server.getOutputStream().write(head.toByteArray());
                }
                Thread back = daemon(() -> pipe(server, client));
                pipe(client, server);
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = uri.getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + (exchange instanceof HttpsExchange ? "https://" : "http://") + host + path);
        JsonObject setting = data.getAsJsonObject("appSetting");
        URI check = URI.create(setting.get("url").getAsString());
        if (host.equals("ip-api.com") && path.equals("/json/")) {
            // ip-api.com locates the caller by its public address. Here the caller's loopback
            // address is looked up in the data's ipApi table instead, and an address missing from
            // that table gets 404 with the body null.
            JsonElement entry = data.getAsJsonObject("ipApi").get(exchange.getRemoteAddress().getAddress().getHostAddress());
            answer(exchange, entry == null ? 404 : 200, String.valueOf(entry));
        } else if (host.matches("api-(one|two|three|four)\\.example") && path.startsWith("/api/getgeneralapp/")) {
            answer(exchange, 200, details().toString());
        } else if ((host.equals("api-one.example") || host.equals("api.example")) && path.equals("/api/FailedServer")) {
            String serverId = JsonParser.parseString(body).getAsJsonObject().get("ServerId").getAsString();
            failed.add(serverId);
            boolean isAdServer = contains(data.getAsJsonArray("adServers"), serverId);
            JsonObject details = details();
            boolean noneLeft = details.getAsJsonObject("data").get(isAdServer ? "serverAdDTO" : "serverDTO").isJsonNull();
            answer(exchange, noneLeft ? 404 : 200, noneLeft ? "{\"message\":\"no server left\"}" : details.toString());
        } else if (host.equals("logs.example") && path.equals("/api/SuccessServerLog")) {
            successLogs.add(JsonParser.parseString(body).getAsJsonObject());
            answer(exchange, 200, "{\"message\":\"recorded\"}");
        } else if (host.equals(check.getHost()) && path.equals(check.getPath())) {
            answer(exchange, 200, "ok");
        } else {
            answer(exchange, 404, "{\"message\":\"not found\"}");
        }
    }

    /** The answer that GetGeneralAppDetails reads: the first server and ad server not reported failed. */
    private JsonObject details() {
        JsonObject result = new JsonObject();
        result.add("serverDTO", firstWorking(data.getAsJsonArray("servers")));
        result.add("appSettingDTO", data.getAsJsonObject("appSetting"));
        result.add("serverAdDTO", firstWorking(data.getAsJsonArray("adServers")));
        JsonObject answer = new JsonObject();
        answer.add("data", result);
        return answer;
    }

    private JsonElement firstWorking(JsonArray servers) {
        for (JsonElement element : servers) {
            JsonObject server = element.getAsJsonObject().deepCopy();
            if (!failed.contains(server.get("id").getAsString())) {
                if (server.has("config")) server.addProperty("config", server.get("config").toString());
                return server;
            }
        }
        return com.google.gson.JsonNull.INSTANCE;
    }

    private static boolean contains(JsonArray servers, String id) {
        for (JsonElement server : servers) {
            if (server.getAsJsonObject().get("id").getAsString().equals(id)) return true;
        }
        return false;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
