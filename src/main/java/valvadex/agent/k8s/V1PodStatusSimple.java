/*
 * Holds a pod's phase and one simplified container status for each entry that
 * PodContainers.collectible returns, all built once in the constructor.
 */
package valvadex.agent.k8s;

import io.kubernetes.client.openapi.models.V1Pod;

import java.util.ArrayList;
import java.util.List;

import valvadex.kube.PodContainers;

public class V1PodStatusSimple {
    private List<V1ContainerStatusSimple> cstatuses = new ArrayList<V1ContainerStatusSimple>();
    private String phase;
    
    public V1PodStatusSimple(V1Pod pod) {
        for (PodContainers.Entry entry : PodContainers.collectible(pod)) {
            this.cstatuses.add(new V1ContainerStatusSimple(entry.status));
        }
        // Phase stays null when the pod has no status, though V1PodSimple only builds this class
        // when a status exists.
        phase = pod.getStatus() == null ? null : pod.getStatus().getPhase();
    }

    public List<V1ContainerStatusSimple> getContainerStatuses() {
        return cstatuses;
    }

    public String getPhase() {
        return phase;
    }

}
