/*
 * Checks that the ApiClient used with KubeApiHelper retries a GET answered with 429 but sends a
 * POST once and returns its 429. Only a second or later replicaset GET gets the fixture; every
 * other request gets 429.
 */
package valvadex.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1ReplicaSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.jupiter.api.Test;

import valvadex.kube.KubeTestServer;
import valvadex.lang.H1;

class KubernetesApiRetryInterceptorTest {

    @Test
    void kubeApiHelpersClientRetriesA429OnGetOnly() throws Exception {
        final AtomicInteger gets = new AtomicInteger();
        try (KubeTestServer server = new KubeTestServer((ex, request) -> {
            // The && means the counter only counts replicaset GETs; the first one gets 429.
            if (request.startsWith("GET /apis/apps/v1/replicasets") && gets.incrementAndGet() > 1) {
                KubeTestServer.reply(ex, 200, KubeTestServer.resource("replicasets.json"));
            } else {
                // Retry-After 0 lets the retry go out without a pause.
                ex.getResponseHeaders().set("Retry-After", "0");
                KubeTestServer.reply(ex, 429, "{}");
            }
        })) {
            ApiClient client = server.client();
            KubeApiHelper kube = new KubeApiHelper(client);
            final List<String> names = new ArrayList<String>();
            kube.listReplicas(new H1<V1ReplicaSet>() {
                public void process(V1ReplicaSet rs) {
                    names.add(rs.getMetadata().getName());
                }
            });
            assertEquals(List.of("web-5d8f", "orphan-77"), names);
            // Two GETs: the 429 and one retry.
            assertEquals(2, gets.get());

            // The same client sends a POST once and returns its 429.
            Request post = new Request.Builder().url(client.getBasePath() + "/api/v1/namespaces/default/pods")
                    .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
            // A raw OkHttp call through the same client's HttpClient, so it passes the same
            // interceptors without KubeApiHelper.
            try (Response response = client.getHttpClient().newCall(post).execute()) {
                assertEquals(429, response.code());
            }
            // The server recorded a single POST, so it was not retried.
            assertEquals(1, server.requests.stream().filter(r -> r.startsWith("POST")).count());
        }
    }
}
