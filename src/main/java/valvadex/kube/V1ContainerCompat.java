package valvadex.kube;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.openapi.models.V1Container;

/**
 * V1Container with the container-level restartPolicy that the client model lacks; "Always" on an
 * init container marks a native sidecar.
 */
public class V1ContainerCompat extends V1Container {
    @SerializedName("restartPolicy")
    private String restartPolicy;

    public String getRestartPolicy() {
        return restartPolicy;
    }
}
