package valvadex.agent.k8s;

import io.kubernetes.client.openapi.models.V1ContainerStatus;

import valvadex.kube.PodContainers;

/**
 * The container's name, runtime id (without the "runtime://" prefix), readiness and restart count.
 */
public class V1ContainerStatusSimple {
    private String name;
    private String containerID;
    private boolean ready;
    private int restartCount;

    public V1ContainerStatusSimple(V1ContainerStatus status) {
        name = status.getName();
        containerID = PodContainers.containerId(status.getContainerID());
        ready = Boolean.TRUE.equals(status.getReady());
        restartCount = status.getRestartCount() == null ? 0 : status.getRestartCount();
    }

    public String getName() {
        return name;
    }

    public String getContainerID() {
        return containerID;
    }

    public boolean isReady() {
        return ready;
    }

    public int getRestartCount() {
        return restartCount;
    }
}
