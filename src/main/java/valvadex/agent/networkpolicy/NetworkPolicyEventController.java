/*
 * Passes network policy watch events and pod cache changes to a NetworkPolicyStateManager, giving
 * it a fresh snapshot of the cached pods on each call. The shared instance sends results to a
 * NetworkPolicyTagCountEventSink and starts with collection disabled, while the package-private
 * constructor starts enabled. Every call into the manager happens under eventLock, so policy
 * events, pod updates and enable or disable switches are applied one at a time. Pod updates are
 * first filtered down to changes of uid, namespace or labels, and are forwarded only while
 * policies are held.
 */
package valvadex.agent.networkpolicy;

import io.kubernetes.client.openapi.models.V1NetworkPolicy;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.StringKeyLinkedMap;

public final class NetworkPolicyEventController {
    private static final NetworkPolicyEventController INSTANCE = new NetworkPolicyEventController(
            new NetworkPolicyStateManager(new NetworkPolicyTagCountEventSink()),
            new Supplier<List<V1Pod>>() {
                @Override
                public List<V1Pod> get() {
                    return snapshotPodsFromCache();
                }
            },
            false);

    private final NetworkPolicyStateManager stateManager;
    private final Supplier<List<V1Pod>> podSnapshotSupplier;
    private final Object eventLock = new Object();
    private boolean collectionEnabled;

    /**
     * Lets a caller supply its own manager and pod source; collection starts enabled.
     */
    NetworkPolicyEventController(NetworkPolicyStateManager stateManager, Supplier<List<V1Pod>> podSnapshotSupplier) {
        this(stateManager, podSnapshotSupplier, true);
    }

    private NetworkPolicyEventController(
            NetworkPolicyStateManager stateManager,
            Supplier<List<V1Pod>> podSnapshotSupplier,
            boolean collectionEnabled) {
        this.stateManager = stateManager;
        this.podSnapshotSupplier = podSnapshotSupplier;
        this.collectionEnabled = collectionEnabled;
    }

    public static NetworkPolicyEventController getInstance() {
        return INSTANCE;
    }

    public void onPolicyEvent(String eventType, V1NetworkPolicy currentPolicy) {
        synchronized (eventLock) {
            if (!collectionEnabled) {
                return;
            }
            // The snapshot is taken inside the lock, so each event sees the pod cache as of its
            // own turn.
            stateManager.onPolicyEvent(eventType, currentPolicy, podSnapshotSupplier.get());
        }
    }

    public void setCollectionEnabled(boolean enabled) {
        synchronized (eventLock) {
            if (collectionEnabled == enabled) {
                return;
            }
            // Enabling replays nothing, so the manager only learns of policies through events that
            // arrive afterwards.
            collectionEnabled = enabled;
            if (!enabled) {
                stateManager.clear();
            }
        }
    }

    public void onPodChanged(V1Pod previousPod, V1Pod currentPod) {
        // The relevance check reads only the two pods, so it runs before taking the lock.
        if (!isSelectionRelevantPodChange(previousPod, currentPod)) {
            return;
        }
        synchronized (eventLock) {
            if (collectionEnabled && stateManager.hasPolicies()) {
                stateManager.onPodCacheChanged(podSnapshotSupplier.get());
            }
        }
    }

    static boolean isSelectionRelevantPodChange(V1Pod previousPod, V1Pod currentPod) {
        // A missing pod or missing metadata, as on add or delete, always counts as relevant.
        if (previousPod == null || currentPod == null) {
            return true;
        }
        V1ObjectMeta previousMetadata = previousPod.getMetadata();
        V1ObjectMeta currentMetadata = currentPod.getMetadata();
        if (previousMetadata == null || currentMetadata == null) {
            return true;
        }
        // E.g. labels app=a to app=b is relevant; a change to annotations or status alone is not.
        return !equals(previousMetadata.getUid(), currentMetadata.getUid())
                || !equals(previousMetadata.getNamespace(), currentMetadata.getNamespace())
                || !mapsEqual(previousMetadata.getLabels(), currentMetadata.getLabels());
    }

    /**
     * Holds the map's monitor while iterating and returns a new list, so later cache changes don't
     * alter it; null entries are skipped.
     */
    private static List<V1Pod> snapshotPodsFromCache() {
        KubernetesAPIHelper helper = KubernetesAPIHelper.getInstance();
        StringKeyLinkedMap<V1Pod> podsByUid = helper.getAllPod();
        synchronized (podsByUid) {
            List<V1Pod> pods = new ArrayList<V1Pod>(podsByUid.size());
            Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod>> entries = podsByUid.entries();
            while (entries.hasMoreElements()) {
                V1Pod pod = entries.nextElement().getValue();
                if (pod != null) {
                    pods.add(pod);
                }
            }
            return pods;
        }
    }

    private static boolean mapsEqual(Map<String, String> left, Map<String, String> right) {
        // Null and empty label maps count as equal, so a pod going from no labels to an empty map
        // is not treated as a change.
        boolean leftEmpty = left == null || left.isEmpty();
        boolean rightEmpty = right == null || right.isEmpty();
        if (leftEmpty || rightEmpty) {
            return leftEmpty == rightEmpty;
        }
        return left.equals(right);
    }

    private static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
