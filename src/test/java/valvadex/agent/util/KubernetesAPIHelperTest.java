/*
 * Runs KubernetesAPIHelper's pod informer against a KubeTestServer. The list call returns one pod,
 * db. The first watch call holds until a NetworkPolicy selecting app=web is added, then streams an
 * ADDED and a DELETED event for a web pod. Later watches wait 500 ms and return an empty body. The
 * controller is built through its private constructor with a publisher that records "type uids"
 * and a supplier reading the helper's pod cache. It must report IMPACT_CHANGED for uid-web, and
 * the cache must end with db alone.
 */
package valvadex.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.kubernetes.client.informer.SharedIndexInformer;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1NetworkPolicy;
import io.kubernetes.client.openapi.models.V1NetworkPolicySpec;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import valvadex.agent.networkpolicy.NetworkPolicyEventController;
import valvadex.agent.networkpolicy.NetworkPolicyStateManager;
import valvadex.kube.KubeTestServer;

class KubernetesAPIHelperTest {

    /**
     * The pod's name and uid are the same string, and the labels carry only app.
     */
    private static String pod(String uid, String app, String rv) {
        return "{\"metadata\": {\"name\": \"" + uid + "\", \"namespace\": \"default\", \"uid\": \"" + uid
                + "\", \"resourceVersion\": \"" + rv + "\", \"labels\": {\"app\": \"" + app + "\"}}}";
    }

    @Test
    void podEventsUpdateTheCacheAndReachTheNetworkPolicyController() throws Exception {
        final CountDownLatch policyAdded = new CountDownLatch(1);
        final AtomicInteger watches = new AtomicInteger();
        KubeTestServer server = new KubeTestServer((ex, request) -> {
            // Any request without watch=true is the initial list.
            if (!request.contains("watch=true")) {
                KubeTestServer.reply(ex, 200, "{\"metadata\": {\"resourceVersion\": \"1\"}, \"items\": [" + pod("uid-db", "db", "1") + "]}");
            } else if (watches.incrementAndGet() == 1 && policyAdded.await(5, TimeUnit.SECONDS)) {
                KubeTestServer.reply(ex, 200, "{\"type\": \"ADDED\", \"object\": " + pod("uid-web", "web", "2") + "}\n"
                        + "{\"type\": \"DELETED\", \"object\": " + pod("uid-web", "web", "3") + "}\n");
            } else {
                // Re-watches get an empty stream after half a second, so the informer does not
                // loop at full speed.
                Thread.sleep(500);
                KubeTestServer.reply(ex, 200, "");
            }
        });
        final List<String> published = new ArrayList<String>();
        // A one-element holder, because the supplier needs the helper, which is built after the
        // controller that takes the supplier.
        final KubernetesAPIHelper[] helper = new KubernetesAPIHelper[1];
        Supplier<List<V1Pod>> pods = () -> {
            // The cache is written by the informer thread, so the copy is made while holding the
            // cache's own lock.
            synchronized (helper[0].getAllPod()) {
                return new ArrayList<V1Pod>(Arrays.asList(helper[0].getAllPod().valueArray(new V1Pod[0])));
            }
        };
        Constructor<NetworkPolicyEventController> c = NetworkPolicyEventController.class
                .getDeclaredConstructor(NetworkPolicyStateManager.class, Supplier.class);
        c.setAccessible(true);
        NetworkPolicyEventController controller = c.newInstance(new NetworkPolicyStateManager(
                (type, policy, uids) -> published.add(type + " " + uids)), pods);
        helper[0] = new KubernetesAPIHelper(controller);
        try {
            helper[0].watch(server.client());
            long deadline = System.currentTimeMillis() + 5000;
            while (!helper[0].isListAllPodFinished() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue(helper[0].isListAllPodFinished());
            // The listed db pod is the only key after the list.
            assertEquals("uid-db", helper[0].getAllPod().keyArray()[0]);

            controller.onPolicyEvent("ADDED", new V1NetworkPolicy()
                    .metadata(new V1ObjectMeta().uid("np-1").name("web-only").namespace("default").resourceVersion("1"))
                    .spec(new V1NetworkPolicySpec().podSelector(new V1LabelSelector().putMatchLabelsItem("app", "web"))));
            policyAdded.countDown();
            // Shares the list's deadline and waits for three published changes.
            while (published.size() < 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // The watched web pod reached the controller, and its removal left the cache.
            assertTrue(published.contains("IMPACT_CHANGED [uid-web]"));
            // After DELETED, only db remains in the cache.
            assertEquals(1, helper[0].getAllPod().size());
        } finally {
            // The informer is stopped through its private field before the server closes, so its
            // threads do not keep calling a closed port.
            Field informer = KubernetesAPIHelper.class.getDeclaredField("informer");
            informer.setAccessible(true);
            ((SharedIndexInformer<?>) informer.get(helper[0])).stop();
            server.close();
        }
    }
}
