/*
 * Tests the leader-mode pod inventory built through KubeApiHelper and the cache filler that
 * fetches the node again. leaderCluster saves the Configure fields, the KubeApiHelper.workerNode
 * static and the KubeMasterApiClient singleton, then points them at a KubeTestServer for node
 * node-a. restore puts them back and must run in a finally block after every leaderCluster call.
 * KubeMasterClientTest uses both methods as well.
 */
package valvadex.agent.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeStatus;
import io.kubernetes.client.openapi.models.V1Pod;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.util.KubeApiHelper;
import valvadex.kube.KubeTestServer;
import valvadex.lang.H1;

class KubeMasterApiClientTest {
    /**
     * These statics carry the saved values from leaderCluster to restore, so calls must not
     * overlap: a second leaderCluster before restore would overwrite what was saved.
     */
    private static String oldNodeName;
    private static boolean oldByLeader;
    private static V1Node oldWorkerNode;
    private static KubeMasterApiClient oldClient;

    /** KubeApiHelper on the given client, as its package-private constructor builds it. */
    static KubeApiHelper kubeApiHelper(ApiClient client) throws Exception {
        // The constructor taking an ApiClient is not public, so reflection opens it; this breaks
        // if its parameter list changes.
        Constructor<KubeApiHelper> c = KubeApiHelper.class.getDeclaredConstructor(ApiClient.class);
        c.setAccessible(true);
        return c.newInstance(client);
    }

    /** Serves this node's pods and node, with the leader flag on until restore(). */
    static KubeTestServer leaderCluster(KubeTestServer.Route more) throws Exception {
        oldNodeName = Configure.getInstance().ONODE_NAME;
        oldByLeader = Configure.getInstance().collect_apiserver_metric_by_leader;
        oldWorkerNode = KubeApiHelper.workerNode;
        oldClient = KubeMasterApiClient.instance;
        Configure.getInstance().ONODE_NAME = "node-a";
        Configure.getInstance().collect_apiserver_metric_by_leader = true;
        // Clearing the cached node forces the code under test to fetch node-a through the server.
        KubeApiHelper.workerNode = null;
        KubeTestServer server = new KubeTestServer((ex, request) -> {
            // The pods route needs an exact request line, while the nodes route matches by prefix
            // so extra query parameters still hit it.
            if (request.equals("GET /api/v1/pods?fieldSelector=spec.nodeName=node-a")) {
                KubeTestServer.reply(ex, 200, KubeTestServer.resource("pods.json"));
            } else if (request.startsWith("GET /api/v1/nodes?fieldSelector=metadata.name=node-a")) {
                KubeTestServer.reply(ex, 200, KubeTestServer.resource("nodes.json"));
            } else {
                // Any other request goes to the caller's route, so each test decides what
                // unmatched paths return.
                more.handle(ex, request);
            }
        });
        // Replacing the singleton points leader-mode listing at this server; restore sets back the
        // saved instance.
        KubeMasterApiClient.instance = new KubeMasterApiClient(server.client());
        return server;
    }

    /** Undoes leaderCluster's settings. */
    static void restore() {
        Configure.getInstance().ONODE_NAME = oldNodeName;
        Configure.getInstance().collect_apiserver_metric_by_leader = oldByLeader;
        KubeApiHelper.workerNode = oldWorkerNode;
        KubeMasterApiClient.instance = oldClient;
    }

    @Test
    void leaderInventoryListsThisNodesPodsAndBuildsContainerSummaries() throws Exception {
        // Here every unmatched request gets 404 with an empty JSON object.
        try (KubeTestServer server = leaderCluster((ex, request) -> KubeTestServer.reply(ex, 404, "{}"))) {
            KubeApiHelper kube = kubeApiHelper(server.client());
            final List<String> names = new ArrayList<String>();
            // The selector string is not used in leader mode, so the pods come from the routed
            // pods listing.
            kube.iterateAllPodsCache("ignored in leader mode", new H1<V1Pod>() {
                public void process(V1Pod pod) {
                    names.add(pod.getMetadata().getName());
                }
            });
            // Names arrive in the order the listing returns them.
            assertEquals(List.of("web-5d8f-x2k4p", "backup-2845-7xk2d", "legacy-abcde"), names);
            assertEquals("backup-2845-7xk2d", kube.getPodFromCache("uid-backup").getMetadata().getName());

            Map<String, ContainerSummary> byName = new HashMap<String, ContainerSummary>();
            for (ContainerSummary s : kube.getAllContainerSpec()) {
                // Keys each summary by its first name value, so two containers sharing a name
                // would collapse into one entry.
                byName.put((String) s.names.getFirst().value, s);
            }
            // The pending pod has no container status; "migrate" is not a sidecar.
            assertEquals(3, byName.size());
            ContainerSummary web = byName.get("web");
            assertEquals("w1", web.id);
            assertEquals('r', web.state);
            assertEquals(100, web.cpuRequest);
            assertEquals(500, web.cpuLimit);
            assertTrue(web.cpuLimitContained);
            assertEquals("OOMKilled", web.kubeLastConStateReason);
            // The last container state ran 60_000 ms from start to finish.
            assertEquals(60_000, web.kubeLastConFinished - web.kubeLastConStarted);
            // Without limits, the node's capacity is the limit.
            ContainerSummary sidecar = byName.get("log-shipper");
            assertEquals(2000, sidecar.cpuLimit);
            // 8L << 30 is 8 * 1,073,741,824 = 8,589,934,592 bytes, taken from the node capacity.
            assertEquals(8L << 30, sidecar.memLimit);
            assertFalse(sidecar.cpuLimitContained);
            assertEquals('e', byName.get("backup").state);
        } finally {
            restore();
        }
    }

    @Test
    void podCacheFillerFetchesTheNodeAgainOnceItWasDropped() throws Exception {
        // Every request other than the two leader routes is answered with pods.json.
        try (KubeTestServer server = leaderCluster((ex, request) -> KubeTestServer.reply(ex, 200, KubeTestServer.resource("pods.json")))) {
            // Leader mode is switched off after leaderCluster saved its old value, so restore
            // still puts back the original setting.
            Configure.getInstance().collect_apiserver_metric_by_leader = false;
            // A node without capacity is dropped by the first listing after the pods are in.
            KubeApiHelper.workerNode = new V1Node().status(new V1NodeStatus());
            KubeApiHelper kube = kubeApiHelper(server.client());
            // The consumer does nothing; the call is made for its effect of starting the cache
            // fill.
            kube.iterateAllPodsCache("spec.nodeName=node-a", pod -> { });
            ContainerSummary[] specs = null;
            // Polls every 100 ms for up to 15 seconds, because the specs become available only
            // after the node has been fetched again.
            for (long end = System.currentTimeMillis() + 15_000; specs == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                specs = kube.getAllContainerSpec();
            }
            assertNotNull(specs);
            assertEquals(3, specs.length);
        } finally {
            restore();
        }
    }
}
