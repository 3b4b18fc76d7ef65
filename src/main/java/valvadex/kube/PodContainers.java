/*
 * Pairs a pod's container specs with their statuses and runtime ids. entries walks regular
 * containers, then init containers, sharing seen-name and seen-id sets across both passes so the
 * first occurrence wins; init containers count only as native sidecars. collectible keeps just the
 * entries that have an id, a status and a state.
 */
package valvadex.kube;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PodContainers {
    private PodContainers() {
    }

    public static final class Entry {
        public final V1Container spec;
        public final V1ContainerStatus status;
        public final String id;

        private Entry(V1Container spec, V1ContainerStatus status) {
            this.spec = spec;
            this.status = status;
            // A missing status, or a blank or prefix-only runtime id, leaves id null.
            this.id = containerId(status == null ? null : status.getContainerID());
        }
    }

    public static boolean isNativeSidecar(V1Container initContainer) {
        // A plain V1Container never counts, even with an Always policy, because the restart policy
        // is only read from the compat type.
        return initContainer instanceof V1ContainerCompat
                && "Always".equals(((V1ContainerCompat) initContainer).getRestartPolicy());
    }

    public static List<Entry> entries(V1Pod pod) {
        List<Entry> result = new ArrayList<Entry>();
        if (pod == null || pod.getSpec() == null) {
            return result;
        }
        V1PodSpec spec = pod.getSpec();
        V1PodStatus status = pod.getStatus();
        Set<String> names = new HashSet<String>();
        Set<String> ids = new HashSet<String>();
        // Order matters: an init container reusing a regular container's name or id is dropped.
        append(result, spec.getContainers(), status == null ? null : status.getContainerStatuses(), false, names, ids);
        append(result, spec.getInitContainers(), status == null ? null : status.getInitContainerStatuses(), true, names, ids);
        return result;
    }

    public static List<Entry> collectible(V1Pod pod) {
        List<Entry> result = new ArrayList<Entry>();
        for (Entry entry : entries(pod)) {
            if (entry.id != null && entry.status != null && entry.status.getState() != null) {
                result.add(entry);
            }
        }
        return result;
    }

    // Strips a runtime prefix such as "containerd://" from the container id.
    public static String containerId(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        int prefix = raw.indexOf("://");
        String id = prefix < 0 ? raw : raw.substring(prefix + 3);
        return id.trim().isEmpty() ? null : id;
    }

    // Init containers are only taken when they run as native sidecars; names and ids are not repeated.
    private static void append(List<Entry> out, List<V1Container> specs, List<V1ContainerStatus> statuses,
            boolean init, Set<String> names, Set<String> ids) {
        if (specs == null) {
            return;
        }
        Map<String, V1ContainerStatus> byName = new LinkedHashMap<String, V1ContainerStatus>();
        if (statuses != null) {
            for (V1ContainerStatus status : statuses) {
                if (status != null && status.getName() != null) {
                    // A later status with the same name replaces an earlier one.
                    byName.put(status.getName(), status);
                }
            }
        }
        for (V1Container spec : specs) {
            // names.add both records the name and rejects repeats; the name stays recorded even if
            // the entry is then dropped for a repeated id.
            if (spec == null || spec.getName() == null || (init && !isNativeSidecar(spec)) || !names.add(spec.getName())) {
                continue;
            }
            Entry entry = new Entry(spec, byName.get(spec.getName()));
            // Entries without an id are never deduplicated, so several status-less containers can
            // all be kept.
            if (entry.id == null || ids.add(entry.id)) {
                out.add(entry);
            }
        }
    }
}
