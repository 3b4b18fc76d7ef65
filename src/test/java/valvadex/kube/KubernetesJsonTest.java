package valvadex.kube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class KubernetesJsonTest {

    @Test
    void initContainerWithRestartPolicyAlwaysIsCollectedAsNativeSidecar() throws Exception {
        V1PodList list = KubernetesJson.create().deserialize(KubeTestServer.resource("pods.json"), V1PodList.class);
        V1Pod web = list.getItems().get(0);

        assertFalse(PodContainers.isNativeSidecar(web.getSpec().getInitContainers().get(0)));
        assertTrue(PodContainers.isNativeSidecar(web.getSpec().getInitContainers().get(1)));
        List<String> collected = new ArrayList<String>();
        for (PodContainers.Entry e : PodContainers.collectible(web)) {
            collected.add(e.spec.getName() + "=" + e.id);
        }
        // The plain init container "migrate" is left out; the runtime prefix is stripped.
        assertEquals(List.of("web=w1", "log-shipper=s1"), collected);
        // Written back, the container keeps its restartPolicy.
        assertTrue(KubernetesJson.create().serialize(web).contains("\"restartPolicy\":\"Always\""));
    }
}
