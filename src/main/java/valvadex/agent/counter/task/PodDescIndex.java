/*
 * Keeps PodDesc objects reachable by pod UID or by namespace and name, plus an ordered list of
 * distinct pods. put files each pod under a UID-based identity key when it has a UID, else under a
 * name-based one. get looks up by UID when one is given, otherwise by namespace and name.
 */
package valvadex.agent.counter.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PodDescIndex {
    /**
     * Insertion-ordered, so values keeps the order in which pods were first put; putting the same
     * key again replaces the value but keeps its position.
     */
    private final Map<String, PodDesc> byIdentity = new LinkedHashMap<String, PodDesc>();
    private final Map<String, PodDesc> byUid = new HashMap<String, PodDesc>();
    private final Map<String, PodDesc> byNamespaceAndName = new HashMap<String, PodDesc>();

    void put(PodDesc podDesc) {
        if (podDesc == null) {
            return;
        }
        String podUid = podDesc.getPodUid();
        String nameKey = nameKey(podDesc.getNamespace(), podDesc.getName());
        // The "uid" and "name" prefixes keep a UID key from ever equalling a name key.
        byIdentity.put(isEmpty(podUid) ? nameKey : uidKey(podUid), podDesc);
        if (!isEmpty(podUid)) {
            byUid.put(podUid, podDesc);
        }
        byNamespaceAndName.put(nameKey, podDesc);
    }

    PodDesc get(String podUid, String namespace, String podName) {
        if (!isEmpty(podUid)) {
            // A given UID is searched only in byUid, with no fallback to namespace and name.
            return byUid.get(podUid);
        }
        return byNamespaceAndName.get(nameKey(namespace, podName));
    }

    boolean isEmpty() {
        return byIdentity.isEmpty();
    }

    List<PodDesc> values() {
        // Returns a fresh list, so callers can change it without touching the index.
        return new ArrayList<PodDesc>(byIdentity.values());
    }

    private static String uidKey(String podUid) {
        return "uid\0" + podUid;
    }

    private static String nameKey(String namespace, String podName) {
        return "name\0" + nullToEmpty(namespace) + '\0' + nullToEmpty(podName);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
