package valvadex.agent.k8s;

import io.kubernetes.client.openapi.models.V1ObjectMeta;

/**
 * Name and uid of an object; both null when the metadata is null.
 */
public class V1ObjectMetaSimple {
    private String name;
    private String uid;

    public V1ObjectMetaSimple(V1ObjectMeta meta) {
        if (meta != null) {
            name = meta.getName();
            uid = meta.getUid();
        }
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }
}
