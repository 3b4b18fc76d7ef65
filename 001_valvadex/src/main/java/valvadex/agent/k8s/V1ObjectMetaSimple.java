package valvadex.agent.k8s;

import io.kubernetes.client.openapi.models.V1ObjectMeta;

/**
 * Name, namespace and uid of an object; all null when the metadata is null.
 */
public class V1ObjectMetaSimple {
    private String name;
    private String namespace;
    private String uid;

    public V1ObjectMetaSimple(V1ObjectMeta meta) {
        if (meta != null) {
            name = meta.getName();
            namespace = meta.getNamespace();
            uid = meta.getUid();
        }
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getUid() {
        return uid;
    }
}
