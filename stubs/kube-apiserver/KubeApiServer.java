/*
 * Stand-in for the Kubernetes API server (HTTPS) that KubeApiHelper, KubernetesAPIHelper,
 * KubeMasterClient, KubeMasterApiClient and ScraperNetworkPolicy call.
 *
 * At start it makes a self-signed certificate for 127.0.0.1 with the JDK's keytool and writes it as
 * ca.crt, with a random bearer token as token, into --sa-dir (client-java's Config.fromCluster()
 * reads both from /var/run/secrets/kubernetes.io/serviceaccount). Every request needs the token.
 * It serves pods, nodes, replicasets, jobs and networkpolicies from <data>/<resource>/*.json, one
 * object per file, rechecked every half second: list (fieldSelector terms path=value, path==value,
 * path!=value on any dotted path such as spec.nodeName; limit answered in one page), get by name,
 * and watch (ADDED, MODIFIED, DELETED as a file appears, changes or goes away, replayed from
 * resourceVersion, an empty one meaning now; the last MAX_EVENTS events are kept for replay; the stream
 * ends at timeoutSeconds).
 *
 * Run: java -cp target/valvadex-agent.jar stubs/kube-apiserver/KubeApiServer.java --port 6443 \
 *        --data stubs/kube-apiserver/data --sa-dir /var/run/secrets/kubernetes.io/serviceaccount
 * and start the agent with KUBERNETES_SERVICE_HOST=127.0.0.1 KUBERNETES_SERVICE_PORT=6443.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KubeApiServer {
    static final String[] RESOURCES = { "pods", "nodes", "replicasets", "jobs", "networkpolicies" };
    static final Object lock = new Object();
    static long rv;
    // "<resource>/<file>" to the file's text and to the object read from it.
    static final Map<String, String> texts = new HashMap<>();
    static final Map<String, JsonObject> objects = new LinkedHashMap<>();
    static final List<Event> events = new ArrayList<>();
    static final int MAX_EVENTS = 1000;
    static Path data;
    static String token;

    record Event(long rv, String resource, String type, JsonObject object) {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        int port = Integer.parseInt(opt.getOrDefault("--port", "6443"));
        data = Path.of(opt.getOrDefault("--data", "stubs/kube-apiserver/data"));
        Path sa = Path.of(opt.getOrDefault("--sa-dir", "/var/run/secrets/kubernetes.io/serviceaccount"));
        Files.createDirectories(sa);

        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        token = java.util.HexFormat.of().formatHex(b);
        Files.writeString(sa.resolve("token"), token);
        char[] pass = "changeit".toCharArray();
        Path ks = Files.createTempDirectory("kube-apiserver").resolve("tls.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        run(keytool, "-genkeypair", "-alias", "apiserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", ks.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
        run(keytool, "-exportcert", "-rfc", "-alias", "apiserver", "-keystore", ks.toString(), "-storepass", "changeit",
                "-file", sa.resolve("ca.crt").toString());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks.toFile())) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        scan();
        Thread scanner = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(500);
                    scan();
                } catch (Exception e) {
                    System.out.println("scan: " + e);
                }
            }
        });
        scanner.setDaemon(true);
        scanner.start();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                System.out.println(ex.getRequestURI() + ": " + e);
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("kube-apiserver stand-in on https://127.0.0.1:" + port + ", data " + data + ", sa " + sa);
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
    }

    // Compares every data file with what was read before and records one event per difference.
    static void scan() throws IOException {
        Map<String, String> now = new TreeMap<>();
        for (String r : RESOURCES) {
            File[] files = data.resolve(r).toFile().listFiles((d, n) -> n.endsWith(".json"));
            if (files == null) continue;
            for (File f : files) now.put(r + "/" + f.getName(), Files.readString(f.toPath()));
        }
        synchronized (lock) {
            for (Map.Entry<String, String> e : now.entrySet()) {
                String old = texts.get(e.getKey());
                if (e.getValue().equals(old)) continue;
                JsonObject o;
                try {
                    o = JsonParser.parseString(e.getValue()).getAsJsonObject();
                } catch (RuntimeException bad) {
                    System.out.println("skipped " + e.getKey() + ": " + bad.getMessage());
                    continue;
                }
                texts.put(e.getKey(), e.getValue());
                record(e.getKey(), old == null ? "ADDED" : "MODIFIED", o);
            }
            for (String key : new ArrayList<>(texts.keySet())) {
                if (!now.containsKey(key)) {
                    texts.remove(key);
                    record(key, "DELETED", objects.get(key).deepCopy());
                }
            }
            lock.notifyAll();
        }
    }

    static void record(String key, String type, JsonObject o) {
        if (!o.has("metadata")) o.add("metadata", new JsonObject());
        o.getAsJsonObject("metadata").addProperty("resourceVersion", String.valueOf(++rv));
        if ("DELETED".equals(type)) objects.remove(key);
        else objects.put(key, o);
        String resource = key.substring(0, key.indexOf('/'));
        events.add(new Event(rv, resource, type, o));
        if (events.size() > MAX_EVENTS) events.remove(0);
        System.out.println(type + " " + key + " rv=" + rv);
    }

    static void handle(HttpExchange ex) throws IOException {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, status(401, "Unauthorized"));
            return;
        }
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        // /api/v1/... or /apis/<group>/<version>/..., then [namespaces/<ns>/]<resource>[/<name>]
        String[] p = ex.getRequestURI().getPath().split("/");
        int i = p.length > 1 && "api".equals(p[1]) ? 3 : 4;
        // Any method but GET gets 404 here, whereas the real API server also accepts create,
        // update, patch and delete on these resources.
        if (p.length <= i || !"GET".equals(ex.getRequestMethod())) {
            reply(ex, 404, status(404, "not found"));
            return;
        }
        String apiVersion = i == 3 ? "v1" : p[2] + "/" + p[3];
        String ns = null;
        if ("namespaces".equals(p[i]) && p.length > i + 2) {
            ns = p[i + 1];
            i += 2;
        }
        String resource = p[i];
        String name = p.length > i + 1 ? p[i + 1] : null;
        if (!List.of(RESOURCES).contains(resource)) {
            reply(ex, 404, status(404, resource + " not served"));
            return;
        }
        // Only fieldSelector filters results in this stub; labelSelector is ignored, whereas the
        // real API server returns only the objects whose labels match it.
        String selector = q.get("fieldSelector");
        if (name != null) {
            synchronized (lock) {
                for (Map.Entry<String, JsonObject> e : objects.entrySet()) {
                    if (e.getKey().startsWith(resource + "/") && matches(e.getValue(), ns, "metadata.name=" + name)) {
                        reply(ex, 200, e.getValue().toString());
                        return;
                    }
                }
            }
            reply(ex, 404, status(404, resource + " \"" + name + "\" not found"));
        } else if ("true".equals(q.get("watch")) || "1".equals(q.get("watch"))) {
            watch(ex, resource, ns, selector, q);
        } else {
            JsonObject list = new JsonObject();
            list.addProperty("apiVersion", apiVersion);
            list.addProperty("kind", kindOf(resource) + "List");
            JsonArray items = new JsonArray();
            synchronized (lock) {
                JsonObject meta = new JsonObject();
                meta.addProperty("resourceVersion", String.valueOf(rv));
                list.add("metadata", meta);
                for (Map.Entry<String, JsonObject> e : objects.entrySet()) {
                    if (e.getKey().startsWith(resource + "/") && matches(e.getValue(), ns, selector)) items.add(e.getValue());
                }
            }
            list.add("items", items);
            reply(ex, 200, list.toString());
        }
    }

    static void watch(HttpExchange ex, String resource, String ns, String selector, Map<String, String> q)
            throws IOException {
        long from;
        synchronized (lock) {
            String version = q.get("resourceVersion");
            // An unset or empty resourceVersion starts at the current version and sends nothing
            // for existing objects, unlike the real server, which first sends a synthetic ADDED
            // event for each one. A version older than the kept events is replayed from whatever
            // remains rather than answered with 410 Gone, and bookmark events are never sent.
            from = version == null || version.isEmpty() ? rv : Long.parseLong(version);
        }
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(q.getOrDefault("timeoutSeconds", "300"));
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        while (true) {
            List<Event> batch = new ArrayList<>();
            synchronized (lock) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return;
                for (Event e : events) {
                    if (e.rv > from && e.resource.equals(resource) && matches(e.object, ns, selector)) batch.add(e);
                }
                if (!events.isEmpty()) from = Math.max(from, events.get(events.size() - 1).rv);
                if (batch.isEmpty()) {
                    try {
                        lock.wait(Math.min(left, 1000));
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            for (Event e : batch) {
                JsonObject line = new JsonObject();
                line.addProperty("type", e.type);
                line.add("object", e.object);
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
        }
    }

    // ns limits to one namespace; each comma-separated term is path=value, path==value or path!=value.
    static boolean matches(JsonObject o, String ns, String selector) {
        if (ns != null && !ns.equals(value(o, "metadata.namespace"))) return false;
        if (selector == null || selector.isEmpty()) return true;
        // Any field path is accepted here, while the real server rejects a field selector on a
        // field it does not support for the resource with 400 Bad Request.
        for (String term : selector.split(",")) {
            boolean not = term.contains("!=");
            String[] kv = term.split(not ? "!=" : "==?", 2);
            if (kv.length < 2) continue;
            if (kv[1].equals(value(o, kv[0].trim())) == not) return false;
        }
        return true;
    }

    static String value(JsonObject o, String path) {
        JsonElement e = o;
        for (String part : path.split("\\.")) {
            if (e == null || !e.isJsonObject()) return null;
            e = e.getAsJsonObject().get(part);
        }
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static String kindOf(String resource) {
        return Map.of("pods", "Pod", "nodes", "Node", "replicasets", "ReplicaSet", "jobs", "Job",
                "networkpolicies", "NetworkPolicy").get(resource);
    }

    static String status(int code, String message) {
        JsonObject s = new JsonObject();
        // The Status body here has no reason field, such as Unauthorized or NotFound, which the
        // real server sets alongside code.
        s.addProperty("kind", "Status");
        s.addProperty("apiVersion", "v1");
        s.addProperty("status", "Failure");
        s.addProperty("message", message);
        s.addProperty("code", code);
        return s.toString();
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
