package valvadex.kube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.kubernetes.client.openapi.ApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A loopback HTTP server for tests of the Kubernetes clients; it records "METHOD path?query" of
 * each request and hands the exchange to the test's route.
 */
public final class KubeTestServer implements AutoCloseable {
    public interface Route {
        void handle(HttpExchange ex, String request) throws Exception;
    }

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public KubeTestServer(final Route route) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getQuery();
            String request = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query);
            requests.add(request);
            try {
                route.handle(ex, request);
            } catch (Exception e) {
                reply(ex, 500, "{}");
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    /** A client for this server, reading JSON as the agent's clients do. */
    public ApiClient client() {
        ApiClient client = new ApiClient();
        client.setBasePath("http://127.0.0.1:" + server.getAddress().getPort());
        client.setJSON(KubernetesJson.create());
        return client;
    }

    public static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    /** A file of src/test/resources/kube. */
    public static String resource(String name) throws IOException {
        try (InputStream in = KubeTestServer.class.getResourceAsStream("/kube/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
