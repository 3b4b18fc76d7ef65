/*
 * Builds a ContainerSummary from one container's status in a pod and its matching spec, with pod
 * fields and node capacity passed in by the caller. fromContainerStatus copies identity and
 * labels, derives the one-letter state and status text from the current and last container states,
 * and joins the command and port lists. It then turns resource requests and limits into mcore and
 * bytes through Quantity. Most private helpers treat a null argument as absent and return null or
 * 0, so a null spec, resources map or state leaves the matching fields at their defaults.
 */
package valvadex.agent.model;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerPort;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStatus;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.kube.PodContainers;
import valvadex.util.HashUtil;

/**
 * A ContainerSpec filled from the API server's view of a pod's container.
 */
public class ContainerSummary extends ContainerSpec {
    /**
     * Set to 0 when the status has no restart count.
     */
    public int restartCount;

    /**
     * Null when the status has no container id. Limits default to the node's capacity when the
     * spec sets none; the *Contained flags tell whether the spec had the value.
     */
    public static ContainerSummary fromContainerStatus(String podUid, String podName, long podCreated, String podPhase,
            Map<String, String> podLabels, String podNamespace, V1ContainerStatus status, V1Container spec,
            Quantity nodeCpu, Quantity nodeMemory, Quantity nodeEphemeralStorage) {
        String id = PodContainers.containerId(status.getContainerID());
        if (id == null) {
            return null;
        }
        ContainerSummary c = new ContainerSummary();
        c.id = id;
        c.idhash = HashUtil.hash(id);
        c.podUid = podUid;
        c.podname = podName;
        c.created = podCreated;
        c.podPhase = podPhase;
        c.namespace = podNamespace;
        if (podLabels != null) {
            for (Map.Entry<String, String> e : podLabels.entrySet()) {
                c.labels.put(e.getKey(), e.getValue());
            }
        }
        c.names = new ContainerNames();
        c.names.add(status.getName());
        // The spec's image is preferred, and the status image is used only when there is no spec
        // or it names no image.
        c.image = spec != null && spec.getImage() != null ? spec.getImage() : status.getImage();
        c.imageid = status.getImageID();
        c.imagehash = c.image == null ? 0 : HashUtil.hash(c.image);
        // A null or false ready flag counts as not ready.
        c.ready = Boolean.TRUE.equals(status.getReady()) ? 1 : 0;
        c.restartCount = status.getRestartCount() == null ? 0 : status.getRestartCount();

        V1ContainerState state = status.getState();
        c.kube_state = stateName(state);
        // Any other value, including a null state, maps to 'u'.
        c.state = "running".equals(c.kube_state) ? 'r' : "waiting".equals(c.kube_state) ? 'w'
                : "terminated".equals(c.kube_state) ? 'e' : 'u';
        c.kubeConState = c.kube_state;
        c.kubeConStateReason = reason(state);
        // The reason wins when there is one: a waiting state with reason "CrashLoopBackOff" gives
        // "CrashLoopBackOff", while a running state has no reason and gives "running".
        c.status = c.kubeConStateReason != null ? c.kubeConStateReason : c.kube_state;
        V1ContainerState last = status.getLastState();
        c.kubeLastConState = stateName(last);
        c.kubeLastConStateReason = reason(last);
        // Only a terminated last state carries start and finish times; otherwise both stay 0.
        if (last != null && last.getTerminated() != null) {
            c.kubeLastConStarted = millis(last.getTerminated().getStartedAt());
            c.kubeLastConFinished = millis(last.getTerminated().getFinishedAt());
        }

        Map<String, Quantity> requests = null;
        Map<String, Quantity> limits = null;
        if (spec != null) {
            c.command = command(spec);
            ports(c, spec.getPorts());
            if (spec.getResources() != null) {
                requests = spec.getResources().getRequests();
                limits = spec.getResources().getLimits();
            }
        }
        // A missing request leaves the value at 0 and its Contained flag false.
        Quantity q = get(requests, "cpu");
        c.cpuRequestContained = q != null;
        c.cpuRequest = mcore(q);
        q = get(requests, "memory");
        c.memoryRequestContained = q != null;
        c.memRequest = bytes(q);
        q = get(requests, "ephemeral-storage");
        c.ephemeralStorageRequestContained = q != null;
        c.ephemeralStorageRequest = bytes(q);
        q = get(limits, "cpu");
        c.cpuLimitContained = q != null;
        // With no cpu limit and nodeCpu of 4, cpuLimit becomes 4000 and cpuLimitContained is
        // false; cpuperiod is never set here, so it stays 0 and cpuLimit stays in mcore.
        c.cpuLimit = mcore(q != null ? q : nodeCpu);
        q = get(limits, "memory");
        c.memoryLimitContained = q != null;
        c.memLimit = bytes(q != null ? q : nodeMemory);
        q = get(limits, "ephemeral-storage");
        c.ephemeralStorageLimitContained = q != null;
        c.ephemeralStorageLimit = bytes(q != null ? q : nodeEphemeralStorage);
        c.gpuResources = gpu(limits, requests);
        return c;
    }

    /**
     * The states are checked in the order running, waiting, terminated, and the first non-null one
     * names the state; an empty state gives null.
     */
    private static String stateName(V1ContainerState s) {
        if (s == null) return null;
        if (s.getRunning() != null) return "running";
        if (s.getWaiting() != null) return "waiting";
        if (s.getTerminated() != null) return "terminated";
        return null;
    }

    /**
     * A running state has no reason field, so it yields null.
     */
    private static String reason(V1ContainerState s) {
        if (s == null) return null;
        if (s.getWaiting() != null) return s.getWaiting().getReason();
        if (s.getTerminated() != null) return s.getTerminated().getReason();
        return null;
    }

    private static long millis(OffsetDateTime t) {
        return t == null ? 0L : t.toInstant().toEpochMilli();
    }

    /**
     * Command words come first and args follow, so command ["nginx"] with args ["-g", "daemon
     * off;"] gives "nginx -g daemon off;"; with neither, the result is null.
     */
    private static String command(V1Container spec) {
        StringBuilder sb = new StringBuilder();
        join(sb, spec.getCommand());
        join(sb, spec.getArgs());
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void join(StringBuilder sb, List<String> words) {
        if (words == null) return;
        for (String s : words) {
            // The separator depends only on the builder being non-empty, so the first arg is
            // spaced from the last command word.
            if (sb.length() > 0) sb.append(' ');
            sb.append(s);
        }
    }

    // Each list joins one value per port with ", ", so index i of every list is the same port.
    private static void ports(ContainerSummary c, List<V1ContainerPort> ports) {
        // With no ports, all five list fields stay null.
        if (ports == null || ports.isEmpty()) return;
        StringBuilder port = new StringBuilder(), name = new StringBuilder(), hostIP = new StringBuilder(),
                hostPort = new StringBuilder(), protocol = new StringBuilder();
        for (V1ContainerPort p : ports) {
            // The separator goes into all five builders together to keep them index-aligned.
            if (port.length() > 0) {
                for (StringBuilder sb : new StringBuilder[] { port, name, hostIP, hostPort, protocol }) sb.append(", ");
            }
            port.append(p.getContainerPort());
            // Defaults keep a slot for every port: ports 8080 named "http" and 9090 unnamed give
            // "8080, 9090" and "http, ".
            name.append(p.getName() == null ? "" : p.getName());
            hostIP.append(p.getHostIP() == null ? "0.0.0.0" : p.getHostIP());
            hostPort.append(p.getHostPort() == null ? 0 : p.getHostPort());
            protocol.append(p.getProtocol() == null ? "TCP" : p.getProtocol());
        }
        c.containerPortList = port.toString();
        c.containerPortNameList = name.toString();
        c.containerPortHostIPList = hostIP.toString();
        c.containerPortHostPortList = hostPort.toString();
        c.containerPortProtocolList = protocol.toString();
    }

    private static Quantity get(Map<String, Quantity> m, String key) {
        return m == null ? null : m.get(key);
    }

    /**
     * The Quantity number times 1000, truncated: "500m" is 0.5, giving 500, and "1.5" gives 1500.
     */
    private static long mcore(Quantity q) {
        return q == null ? 0L : q.getNumber().multiply(BigDecimal.valueOf(1000)).longValue();
    }

    /**
     * The number truncated to a long, so "1Gi" gives 1073741824.
     */
    private static long bytes(Quantity q) {
        return q == null ? 0L : q.getNumber().longValue();
    }

    // Resources whose name contains "gpu", such as nvidia.com/gpu; a limit wins over a request.
    private static Map<String, String> gpu(Map<String, Quantity> limits, Map<String, Quantity> requests) {
        Map<String, String> gpu = new LinkedHashMap<String, String>();
        addGpu(gpu, limits);
        addGpu(gpu, requests);
        // Null rather than an empty map when no resource name matches.
        return gpu.isEmpty() ? null : gpu;
    }

    private static void addGpu(Map<String, String> gpu, Map<String, Quantity> resources) {
        if (resources == null) return;
        for (Map.Entry<String, Quantity> e : resources.entrySet()) {
            // The match is case-sensitive. Since limits are added first, containsKey keeps the
            // limit's value when the same name is also requested.
            if (e.getKey().contains("gpu") && !gpu.containsKey(e.getKey())) {
                gpu.put(e.getKey(), e.getValue().toSuffixedString());
            }
        }
    }
}
