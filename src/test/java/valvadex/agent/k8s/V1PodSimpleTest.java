/*
 * Parses a fixture pod list with the Kubernetes JSON mapper and checks what V1PodSimple keeps. For
 * the pod, that is the name, uid and phase. For each container status, it is the name, id, restart
 * count and readiness.
 */
package valvadex.agent.k8s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;

import java.util.List;

import org.junit.jupiter.api.Test;

import valvadex.kube.KubeTestServer;
import valvadex.kube.KubernetesJson;

class V1PodSimpleTest {

    @Test
    void keepsIdentityPhaseAndCollectibleContainerStatuses() throws Exception {
        V1PodList list = KubernetesJson.create().deserialize(KubeTestServer.resource("pods.json"), V1PodList.class);
        V1Pod web = list.getItems().get(0);

        V1PodSimple simple = new V1PodSimple(web);
        assertEquals("web-5d8f-x2k4p", simple.getMetadata().getName());
        assertEquals("uid-web", simple.getMetadata().getUid());
        assertEquals("Running", simple.getStatus().getPhase());
        List<V1ContainerStatusSimple> statuses = simple.getStatus().getContainerStatuses();
        // Both container statuses of the fixture pod are kept, in their original order.
        assertEquals(2, statuses.size());
        assertEquals("web", statuses.get(0).getName());
        assertEquals("w1", statuses.get(0).getContainerID());
        assertEquals(1, statuses.get(0).getRestartCount());
        assertTrue(statuses.get(1).isReady());

        // A pod without metadata or status still maps.
        V1PodSimple bare = new V1PodSimple(new V1Pod());
        assertNull(bare.getMetadata().getName());
        assertNull(bare.getStatus());
    }
}
