/*
 * Wraps a V1Pod as simplified metadata plus, only when the pod has a status, a simplified status;
 * otherwise getStatus returns null.
 */
package valvadex.agent.k8s;

import io.kubernetes.client.openapi.models.V1Pod;

public class V1PodSimple {
    private V1ObjectMetaSimple metadata;
    private V1PodStatusSimple status;

    public V1PodSimple(V1Pod pod) {
        metadata = new V1ObjectMetaSimple(pod.getMetadata());
        if (pod.getStatus() != null) {
            status = new V1PodStatusSimple(pod);
        }
    }
    
    public V1ObjectMetaSimple getMetadata() {
        return metadata;
    }
    public V1PodStatusSimple getStatus() {
        return status;
    }


}
