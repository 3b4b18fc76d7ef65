/*
 * Checks how KubeMasterClient resolves pod owners after one refresh, using the leader-mode server
 * from KubeMasterApiClientTest with extra ReplicaSet and Job routes. Pods map to ReplicaSets or
 * ReplicationControllers, and ReplicaSets map to a Deployment through a callback. Jobs map to a
 * CronJob and are read at most once per refresh, even when the read fails. The default ApiClient
 * and the leader settings are restored in finally.
 */
package valvadex.agent.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import valvadex.kube.KubeTestServer;
import valvadex.lang.H1;
import valvadex.lang.H2;

class KubeMasterClientTest {

    @Test
    void ownersComeFromPodsReplicaSetsAndTheJob() throws Exception {
        // The global default client is saved because it is replaced below and must be put back for
        // other tests.
        ApiClient oldDefault = Configuration.getDefaultApiClient();
        try (KubeTestServer server = KubeMasterApiClientTest.leaderCluster((ex, request) -> {
            // The ReplicaSet list is matched by prefix, while only the Job backup-2845 is served;
            // any other Job path falls to 404.
            if (request.startsWith("GET /apis/apps/v1/replicasets")) {
                KubeTestServer.reply(ex, 200, KubeTestServer.resource("replicasets.json"));
            } else if (request.startsWith("GET /apis/batch/v1/namespaces/default/jobs/backup-2845")) {
                KubeTestServer.reply(ex, 200, KubeTestServer.resource("job.json"));
            } else {
                KubeTestServer.reply(ex, 404, "{}");
            }
        })) {
            // KubeMasterClient is built with no client argument, so the default client is pointed
            // at the test server before it is made.
            Configuration.setDefaultApiClient(server.client());
            KubeMasterClient client = new KubeMasterClient();
            client.refresh(KubeMasterApiClientTest.kubeApiHelper(server.client()));

            assertEquals("web-5d8f", client.getReplicasetByPod("web-5d8f-x2k4p"));
            assertEquals("legacy", client.getReplicationcontrollerByPod("legacy-abcde"));
            // The legacy pod is owned by a ReplicationController, so it has no ReplicaSet and the
            // lookup gives null.
            assertNull(client.getReplicasetByPod("legacy-abcde"));

            final List<String> seen = new ArrayList<String>();
            H2<String, String> parent = new H2<String, String>() {
                public void process(String kind, String name) {
                    seen.add(kind + ":" + name);
                }
            };
            client.getParentByReplicaset("default", "web-5d8f", parent);
            // An unknown ReplicaSet and a known name in another namespace both leave the callback
            // uncalled, so seen grows by one entry only.
            client.getParentByReplicaset("default", "orphan-77", parent);
            client.getParentByReplicaset("other", "web-5d8f", parent);
            assertEquals(List.of("Deployment:web"), seen);

            H1<String> cronJob = new H1<String>() {
                public void process(String name) {
                    seen.add("CronJob:" + name);
                }
            };
            client.getParentByJob("default", "backup-2845", cronJob);
            // The second call for the same Job calls back again, which gives two CronJob:backup
            // entries.
            client.getParentByJob("default", "backup-2845", cronJob);
            assertEquals(List.of("Deployment:web", "CronJob:backup", "CronJob:backup"), seen);
            // A Job is read once per refresh, also when the read fails.
            assertThrows(Exception.class, () -> client.getParentByJob("default", "gone-1", cronJob));
            // After the failed first read, a repeat call for gone-1 neither throws nor calls back.
            client.getParentByJob("default", "gone-1", cronJob);
            assertEquals(List.of("Deployment:web", "CronJob:backup", "CronJob:backup"), seen);
            // Four Job lookups make only two requests, one for backup-2845 and one for gone-1; the
            // repeats are answered without asking the server.
            assertEquals(2, server.requests.stream().filter(r -> r.contains("/jobs/")).count());
        } finally {
            Configuration.setDefaultApiClient(oldDefault);
            KubeMasterApiClientTest.restore();
        }
    }
}
