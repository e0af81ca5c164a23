// The SDK back end's stand-in for runs and tests: dispatcher, ad server, images, tracking hits and uploads over HTTPS on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, from the files of its data directory:
 * <ul>
 * <li>GET /init/{appId}: apps/{appId}.json with an Expires header (404 for an unknown app id);</li>
 * <li>GET /?rt=...&amp;s=SITEID&amp;...: ads/{s}.json with "${BASE}" replaced by the base URL,
 * or {"error":"no fill"};</li>
 * <li>GET /img/{name} and /video/{name}: files of img/ and video/;</li>
 * <li>/imp/..., /click/..., /view/...: empty 200, counted;</li>
 * <li>POST /events/{appId} and /analytics/{appId}: the body is kept, the answer carries
 * Event-Rsync-Interval.</li>
 * </ul>
 * Anything else is 404. Every request is counted by path and logged on one line to stdout.
 */
public class Server {

    private final HttpsServer mServer;
    private final ExecutorService mExecutor;
    private final Path mDataDir;
    private final String mBaseUrl;

    private final List<String> mPaths = new ArrayList<>();
    private final List<String> mEvents = new ArrayList<>();
    private final List<String> mAnalytics = new ArrayList<>();

    private volatile int mExpiresSeconds = 300;
    private volatile String mEventInterval = "0";
    private volatile String mAnalyticsInterval = "0";
    private volatile boolean mNotModified = false;
    private volatile int mDelayMillis = 0;

    private Server(HttpsServer server, ExecutorService executor, Path dataDir) {
        mServer = server;
        mExecutor = executor;
        mDataDir = dataDir;
        mBaseUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port     the port, 0 for a free one
     * @param keystore PKCS12 key store holding the server key
     * @param password password of the key store and of its key
     * @param dataDir  directory holding apps/, ads/, img/ (and video/)
     */
    public static Server start(int port, Path keystore, String password, Path dataDir) throws IOException {
        SSLContext sslContext;
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot load the key store " + keystore, e);
        }
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // Each exchange on its own thread, so a delayed ad answer does not hold up the others.
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        httpsServer.setExecutor(executor);
        Server server = new Server(httpsServer, executor, dataDir);
        httpsServer.createContext("/", server::handle);
        httpsServer.start();
        return server;
    }

    /**
     * "https://127.0.0.1:PORT/".
     */
    public String baseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Number of requests received whose path starts with the given prefix.
     */
    public int hits(String pathPrefix) {
        synchronized (mPaths) {
            int count = 0;
            for (String path : mPaths) {
                if (path.startsWith(pathPrefix)) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Bodies POSTed to /events/{appId}, in order of arrival.
     */
    public List<String> events() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    /**
     * Bodies POSTed to /analytics/{appId}, in order of arrival.
     */
    public List<String> analytics() {
        synchronized (mAnalytics) {
            return new ArrayList<>(mAnalytics);
        }
    }

    /**
     * Number of GET /init/{appId} requests received for the app id, whatever their answer.
     */
    public int dispatcherFetches(String appId) {
        synchronized (mPaths) {
            int count = 0;
            for (String path : mPaths) {
                if (path.equals("/init/" + appId)) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Seconds from now to the Expires date of dispatcher answers (default 300).
     */
    public void setExpiresSeconds(int seconds) {
        mExpiresSeconds = seconds;
    }

    /**
     * Event-Rsync-Interval of the events answers (default "0").
     */
    public void setEventInterval(String interval) {
        mEventInterval = interval;
    }

    /**
     * Event-Rsync-Interval of the analytics answers (default "0").
     */
    public void setAnalyticsInterval(String interval) {
        mAnalyticsInterval = interval;
    }

    /**
     * When true, a known app id's dispatcher is answered 304 with an empty body.
     */
    public void setNotModified(boolean notModified) {
        mNotModified = notModified;
    }

    /**
     * Delay before ad-server answers are sent (default 0).
     */
    public void setDelayMillis(int delayMillis) {
        mDelayMillis = delayMillis;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String request = method + " " + path + (query != null ? "?" + query : "");
        synchronized (mPaths) {
            mPaths.add(path);
        }
        int status;
        try {
            status = route(exchange, method, path, query);
        } catch (IOException e) {
            // The client went away (for instance after its own timeout).
            System.out.println(request + " -> aborted: " + e.getMessage());
            return;
        } finally {
            exchange.close();
        }
        System.out.println(request + " -> " + status);
    }

    private int route(HttpExchange exchange, String method, String path, String query) throws IOException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (get && path.startsWith("/init/")) {
            return init(exchange, path.substring("/init/".length()));
        }
        if (get && path.equals("/") && query != null) {
            return ad(exchange, query);
        }
        if (get && path.startsWith("/img/")) {
            return file(exchange, "img", path.substring("/img/".length()), "image/png");
        }
        if (get && path.startsWith("/video/")) {
            return file(exchange, "video", path.substring("/video/".length()), "video/mp4");
        }
        if (path.startsWith("/imp/") || path.startsWith("/click/") || path.startsWith("/view/")) {
            return send(exchange, 200, null, null);
        }
        if (post && path.startsWith("/events/")) {
            keep(mEvents, exchange);
            exchange.getResponseHeaders().set("Event-Rsync-Interval", mEventInterval);
            return send(exchange, 200, null, null);
        }
        if (post && path.startsWith("/analytics/")) {
            keep(mAnalytics, exchange);
            exchange.getResponseHeaders().set("Event-Rsync-Interval", mAnalyticsInterval);
            return send(exchange, 200, null, null);
        }
        return send(exchange, 404, null, null);
    }

    private int init(HttpExchange exchange, String appId) throws IOException {
        Path file = dataFile("apps", appId + ".json");
        if (file == null) {
            return send(exchange, 404, null, null);
        }
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(mExpiresSeconds));
        exchange.getResponseHeaders().set("Expires", expires);
        if (mNotModified) {
            return send(exchange, 304, null, null);
        }
        return send(exchange, 200, Files.readAllBytes(file), "application/json");
    }

    private int ad(HttpExchange exchange, String query) throws IOException {
        String siteId = "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("s")) {
                siteId = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        if (mDelayMillis > 0) {
            try {
                Thread.sleep(mDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("stopped");
            }
        }
        Path file = siteId.isEmpty() ? null : dataFile("ads", siteId + ".json");
        String body = file == null
                ? "{\"error\":\"no fill\"}"
                : Files.readString(file).replace("${BASE}", mBaseUrl.substring(0, mBaseUrl.length() - 1));
        return send(exchange, 200, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private int file(HttpExchange exchange, String dir, String name, String contentType) throws IOException {
        Path file = dataFile(dir, name);
        if (file == null) {
            return send(exchange, 404, null, null);
        }
        return send(exchange, 200, Files.readAllBytes(file), contentType);
    }

    /**
     * The regular file dir/name of the data directory, or null when there is none (or the name
     * leaves dir).
     */
    private Path dataFile(String dir, String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        Path file = mDataDir.resolve(dir).resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    private static void keep(List<String> store, HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (store) {
            store.add(body);
        }
    }

    private static int send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    /**
     * java stubs/server/Server.java --port 8443 --keystore target/tls/server.p12 --password changeit [--data stubs/server]
     */
    public static void main(String[] args) throws Exception {
        int port = 8443;
        Path keystore = null;
        String password = null;
        Path dataDir = Paths.get("stubs/server");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--keystore":
                    keystore = Paths.get(args[i + 1]);
                    break;
                case "--password":
                    password = args[i + 1];
                    break;
                case "--data":
                    dataDir = Paths.get(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (keystore == null || password == null || args.length % 2 != 0) {
            System.err.println("usage: java stubs/server/Server.java --port PORT --keystore FILE.p12 --password PASS [--data DIR]");
            System.exit(2);
        }
        Server server = start(port, keystore, password, dataDir);
        System.out.println("stand-in listening on " + server.baseUrl());
    }
}
