/*
 * Keeps a cache of network policies built from watch events and tells the sink which pods each
 * policy selects. Each policy is keyed by its UID, or by "name:namespace/name" when it has no UID.
 * Repeated events are dropped by comparing their operation and resourceVersion. onPolicyEvent
 * publishes the event, then updates the three maps together, and clear empties them together.
 * onPodCacheChanged only re-checks policies already stored by onPolicyEvent, publishing
 * IMPACT_CHANGED when a policy's selected pod UIDs differ. Every public method is synchronized on
 * the manager, so the maps are changed by one caller at a time.
 */
package valvadex.agent.networkpolicy;

import io.kubernetes.client.openapi.models.V1NetworkPolicy;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkPolicyStateManager {
    public static final String EVENT_IMPACT_CHANGED = "IMPACT_CHANGED";

    /**
     * Caps the deduplication map at 10000 keys; past that, removeEldestEntry drops the entry
     * accessed least recently.
     */
    private static final int MAX_DEDUPLICATION_ENTRIES = 10000;

    private final NetworkPolicyEventSink sink;
    private final Map<String, V1NetworkPolicy> policiesByKey = new LinkedHashMap<String, V1NetworkPolicy>();
    /**
     * Holds the unmodifiable pod UID list last published for each policy key, which
     * onPodCacheChanged compares against.
     */
    private final Map<String, List<String>> selectedPodUidsByPolicyKey = new LinkedHashMap<String, List<String>>();
    /**
     * Built in access order (the true argument), so each get refreshes an entry and eviction
     * removes the coldest key; a delete adds entries under both the policy key and the
     * namespaced-name key.
     */
    private final Map<String, String> lastEventKeyByPolicyKey = new LinkedHashMap<String, String>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_DEDUPLICATION_ENTRIES;
        }
    };

    public NetworkPolicyStateManager(NetworkPolicyEventSink sink) {
        this.sink = sink;
    }

    public synchronized void onPolicyEvent(String eventType, V1NetworkPolicy eventPolicy, Iterable<V1Pod> pods) {
        String uidKey = uidKey(eventPolicy);
        String namespacedNameKey = namespacedNameKey(eventPolicy);
        // A UID key wins over the name key; an event with neither is ignored without publishing.
        String policyKey = uidKey != null ? uidKey : namespacedNameKey;
        if (policyKey == null) {
            return;
        }

        V1NetworkPolicy cachedPolicy = policiesByKey.get(policyKey);
        String replacedPolicyKey = null;
        // If nothing is cached under this key, it looks for a cached entry with the same
        // namespace/name. A UID-less event adopts that entry's key. An upsert that carries a UID
        // marks the old entry for replacement, e.g. a cached "uid:a" for ns/p followed by ADDED
        // with UID b gives replacedPolicyKey "uid:a".
        if (cachedPolicy == null && namespacedNameKey != null) {
            String cachedKey = findPolicyKeyByNamespacedName(namespacedNameKey);
            if (cachedKey != null && uidKey == null) {
                policyKey = cachedKey;
                cachedPolicy = policiesByKey.get(cachedKey);
            } else if (cachedKey != null && !"DELETED".equals(eventType)) {
                replacedPolicyKey = cachedKey;
            }
        }
        String eventKey = eventKey(eventType, eventPolicy);

        // Skips the event when its key matches the last one recorded under either key. For
        // example, MODIFIED at resourceVersion 42 after ADDED at 42 both give "UPSERT:42", so the
        // second is dropped.
        if (eventKey.equals(lastEventKeyByPolicyKey.get(policyKey))
                || (namespacedNameKey != null && eventKey.equals(lastEventKeyByPolicyKey.get(namespacedNameKey)))) {
            return;
        }

        if ("DELETED".equals(eventType)) {
            // The cached copy fills in what the delete event lacks, so the selector used for the
            // final pod list can still be resolved.
            V1NetworkPolicy policyForDelete = mergeDeletedPolicy(eventPolicy, cachedPolicy);
            if (policyForDelete == null) {
                policyForDelete = eventPolicy;
            }
            List<String> selectedPodUids = NetworkPolicyImpactResolver.selectPodUids(policyForDelete, pods);
            sink.publish(eventType, policyForDelete, immutableCopy(selectedPodUids));
            // Records the delete under both keys, so a repeat of it is dropped whether or not it
            // carries a UID.
            lastEventKeyByPolicyKey.put(policyKey, eventKey);
            if (namespacedNameKey != null) {
                lastEventKeyByPolicyKey.put(namespacedNameKey, eventKey);
            }
            // Only the policy and pod caches are removed; the dedup entries stay, so a late
            // duplicate delete is still ignored.
            policiesByKey.remove(policyKey);
            selectedPodUidsByPolicyKey.remove(policyKey);
            return;
        }

        List<String> selectedPodUids = NetworkPolicyImpactResolver.selectPodUids(eventPolicy, pods);
        sink.publish(eventType, eventPolicy, immutableCopy(selectedPodUids));
        // The superseded entry is dropped only after publishing, so one namespace/name never stays
        // cached under two keys.
        if (replacedPolicyKey != null && !replacedPolicyKey.equals(policyKey)) {
            policiesByKey.remove(replacedPolicyKey);
            selectedPodUidsByPolicyKey.remove(replacedPolicyKey);
        }
        policiesByKey.put(policyKey, eventPolicy);
        selectedPodUidsByPolicyKey.put(policyKey, immutableCopy(selectedPodUids));
        lastEventKeyByPolicyKey.put(policyKey, eventKey);
    }

    /**
     * Recomputes the selected pods of every cached policy against the new pod set. It publishes
     * only when the list differs from the stored one; List.equals also counts a change in order as
     * a change.
     */
    public synchronized void onPodCacheChanged(Iterable<V1Pod> pods) {
        for (Map.Entry<String, V1NetworkPolicy> entry : policiesByKey.entrySet()) {
            String policyKey = entry.getKey();
            V1NetworkPolicy policy = entry.getValue();
            List<String> previous = selectedPodUidsByPolicyKey.get(policyKey);
            List<String> current = NetworkPolicyImpactResolver.selectPodUids(policy, pods);
            if (!current.equals(previous)) {
                sink.publish(EVENT_IMPACT_CHANGED, policy, immutableCopy(current));
                selectedPodUidsByPolicyKey.put(policyKey, immutableCopy(current));
            }
        }
    }

    public synchronized boolean hasPolicies() {
        return !policiesByKey.isEmpty();
    }

    public synchronized void clear() {
        policiesByKey.clear();
        selectedPodUidsByPolicyKey.clear();
        lastEventKeyByPolicyKey.clear();
    }

    /**
     * ADDED and MODIFIED share the "UPSERT" prefix, and a missing resourceVersion becomes "null",
     * so two upserts without a version compare equal.
     */
    private static String eventKey(String eventType, V1NetworkPolicy policy) {
        V1ObjectMeta metadata = policy == null ? null : policy.getMetadata();
        String resourceVersion = metadata == null ? null : metadata.getResourceVersion();
        String operation = "DELETED".equals(eventType) ? "DELETED" : "UPSERT";
        return operation + ':' + resourceVersion;
    }

    // Delete events may carry partial data; fields missing from the deleted
    // object are filled in from the cached policy.
    private static V1NetworkPolicy mergeDeletedPolicy(V1NetworkPolicy deletedPolicy, V1NetworkPolicy cachedPolicy) {
        if (deletedPolicy == null) {
            return cachedPolicy;
        }
        if (cachedPolicy == null) {
            return deletedPolicy;
        }

        // Each top-level field takes the delete event's value when non-null. The spec is taken
        // whole, not merged field by field.
        V1NetworkPolicy merged = new V1NetworkPolicy();
        merged.setApiVersion(firstNonNull(deletedPolicy.getApiVersion(), cachedPolicy.getApiVersion()));
        merged.setKind(firstNonNull(deletedPolicy.getKind(), cachedPolicy.getKind()));
        merged.setMetadata(mergeMetadata(deletedPolicy.getMetadata(), cachedPolicy.getMetadata()));
        merged.setSpec(firstNonNull(deletedPolicy.getSpec(), cachedPolicy.getSpec()));
        return merged;
    }

    /**
     * Only the nine fields set below are carried over, each preferring the delete event's value;
     * every other metadata field stays unset in the result.
     */
    private static V1ObjectMeta mergeMetadata(V1ObjectMeta deleted, V1ObjectMeta cached) {
        if (deleted == null) {
            return cached;
        }
        if (cached == null) {
            return deleted;
        }

        V1ObjectMeta merged = new V1ObjectMeta();
        merged.setUid(firstNonNull(deleted.getUid(), cached.getUid()));
        merged.setName(firstNonNull(deleted.getName(), cached.getName()));
        merged.setNamespace(firstNonNull(deleted.getNamespace(), cached.getNamespace()));
        merged.setResourceVersion(firstNonNull(deleted.getResourceVersion(), cached.getResourceVersion()));
        merged.setGeneration(firstNonNull(deleted.getGeneration(), cached.getGeneration()));
        merged.setCreationTimestamp(firstNonNull(deleted.getCreationTimestamp(), cached.getCreationTimestamp()));
        merged.setDeletionTimestamp(firstNonNull(deleted.getDeletionTimestamp(), cached.getDeletionTimestamp()));
        merged.setLabels(firstNonNull(deleted.getLabels(), cached.getLabels()));
        merged.setAnnotations(firstNonNull(deleted.getAnnotations(), cached.getAnnotations()));
        return merged;
    }

    private static <T> T firstNonNull(T preferred, T fallback) {
        return preferred == null ? fallback : preferred;
    }

    /**
     * Linear scan in insertion order; the first cached policy whose namespace/name matches wins.
     */
    private String findPolicyKeyByNamespacedName(String expectedKey) {
        for (Map.Entry<String, V1NetworkPolicy> entry : policiesByKey.entrySet()) {
            if (expectedKey.equals(namespacedNameKey(entry.getValue()))) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static String uidKey(V1NetworkPolicy policy) {
        V1ObjectMeta metadata = policy == null ? null : policy.getMetadata();
        String uid = metadata == null ? null : metadata.getUid();
        // An empty UID counts as absent, so the caller falls back to the name key.
        return isEmpty(uid) ? null : "uid:" + uid;
    }

    private static String namespacedNameKey(V1NetworkPolicy policy) {
        V1ObjectMeta metadata = policy == null ? null : policy.getMetadata();
        // Namespace and name must both be non-empty; otherwise there is no name key.
        if (metadata == null || isEmpty(metadata.getNamespace()) || isEmpty(metadata.getName())) {
            return null;
        }
        return "name:" + metadata.getNamespace() + '/' + metadata.getName();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * The list is copied into a new list, so stored and published lists are unaffected by later
     * changes to the resolver's list; null becomes an empty list.
     */
    private static List<String> immutableCopy(List<String> values) {
        return Collections.unmodifiableList(new ArrayList<String>(values == null ? Collections.<String>emptyList() : values));
    }
}
