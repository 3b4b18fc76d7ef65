/*
 * Collects container specs keyed by container id, groups them per pod, and writes container tags
 * onto a TagCountPack. Each add records or replaces one entry and marks the groupings stale. apply
 * first rebuilds the per-UID and per-namespace/name groupings if stale, then picks one group: by
 * UID when a UID is given, otherwise by namespace and pod name. It writes that group's joined ids,
 * names and keys, an aggregated state code with per-state counts, and the most severe kube state.
 */
package valvadex.agent.counter.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valvadex.agent.model.ContainerSpec;
import valvadex.lang.pack.TagCountPack;

final class PodContainerEnrichment {
    /**
     * State code compared against Entry.state; the char 'r' widens to its int value 114, so
     * spec.state must use the same char codes for the removal in apply to match.
     */
    private static final int RUNNING_STATE = 'r';

    /**
     * Source of truth with one entry per container id; a later add with the same id replaces the
     * earlier entry.
     */
    private final Map<String, Entry> byContainerId = new HashMap<String, Entry>();
    /**
     * Derived grouping rebuilt from byContainerId by rebuildIndexesIfNeeded, and only current
     * while indexed is true.
     */
    private final Map<String, Accumulator> byPodUid = new HashMap<String, Accumulator>();
    /**
     * Holds every entry, including those that also have a pod UID, so a namespace/name lookup
     * finds UID-bearing containers too.
     */
    private final Map<String, Accumulator> byNamespaceAndName = new HashMap<String, Accumulator>();
    /**
     * Set false by every add so the next apply rebuilds both groupings; a run of adds therefore
     * costs no rebuild until it is read.
     */
    private boolean indexed;

    void add(ContainerSpec spec) {
        // Uses the spec's own pod UID; the two-argument form lets a caller supply a UID resolved
        // some other way.
        add(spec, spec == null ? null : spec.podUid);
    }

    void add(ContainerSpec spec, String resolvedPodUid) {
        // Specs without a container id are dropped, since the id is both the map key and the
        // primary sort key.
        if (spec == null || isEmpty(spec.id)) {
            return;
        }
        Entry entry = new Entry(spec.id, spec.idhash, firstName(spec), spec.state, spec.kube_state, resolvedPodUid,
                spec.namespace, spec.podname);
        byContainerId.put(spec.id, entry);
        indexed = false;
    }

    void apply(String podUid, String namespace, String podName, TagCountPack pack) {
        rebuildIndexesIfNeeded();
        // A non-empty UID searches only the UID grouping, with no fallback to namespace and name
        // when nothing matches.
        Accumulator accumulator = !isEmpty(podUid) ? byPodUid.get(podUid)
                : byNamespaceAndName.get(nameKey(namespace, podName));
        List<Entry> entries = accumulator == null ? Collections.<Entry>emptyList() : accumulator.sortedEntries();

        // These three tags are written even when no container matches, giving empty strings plus
        // the version marker.
        pack.putTag("containerIds", joinIds(entries));
        pack.putTag("containerNames", joinNames(entries));
        pack.putTag("pod_container_enrichment_version", "1");

        if (entries.isEmpty()) {
            return;
        }

        // Count and key tags are only added when at least one container matched.
        pack.putTag("containerIdsCount", entries.size());
        pack.putTag("containerKeys", joinKeys(entries));
        pack.putTag("containerKeysCount", entries.size());

        // Running is dropped whenever another state is present, so con_state reports a non-running
        // code: counts {3=1, 114=2}, with 114 as the running code, become {3=1}. If every
        // container is running, the map stays {114=n}.
        TreeMap<Integer, Integer> stateCounts = stateCounts(entries);
        TreeMap<Integer, Integer> effectiveStateCounts = new TreeMap<Integer, Integer>(stateCounts);
        if (effectiveStateCounts.size() > 1) {
            effectiveStateCounts.remove(RUNNING_STATE);
        }
        if (effectiveStateCounts.isEmpty()) {
            effectiveStateCounts = stateCounts;
        }

        if (!effectiveStateCounts.isEmpty()) {
            // firstKey is the smallest remaining code because TreeMap orders keys ascending; the
            // detail lists each remaining code with its count, e.g. "3 : 1, 7 : 2".
            pack.put("con_state", effectiveStateCounts.firstKey().intValue());
            pack.put("con_state_detail", joinStateCounts(effectiveStateCounts));
        }

        // kube_state is only written when some entry has a ranked kube state.
        String kubeState = aggregateKubeState(entries);
        if (!isEmpty(kubeState)) {
            pack.put("kube_state", kubeState);
        }
    }

    private void rebuildIndexesIfNeeded() {
        // Nothing changed since the last rebuild, so the groupings are reused.
        if (indexed) {
            return;
        }
        // Both maps are cleared and refilled from scratch, so replaced entries never linger in old
        // groups.
        byPodUid.clear();
        byNamespaceAndName.clear();
        for (Entry entry : byContainerId.values()) {
            if (!isEmpty(entry.podUid)) {
                accumulator(byPodUid, entry.podUid).add(entry);
            }
            accumulator(byNamespaceAndName, nameKey(entry.namespace, entry.podName)).add(entry);
        }
        indexed = true;
    }

    /**
     * Get-or-create: the first entry for a key creates its accumulator.
     */
    private static Accumulator accumulator(Map<String, Accumulator> map, String key) {
        Accumulator accumulator = map.get(key);
        if (accumulator == null) {
            accumulator = new Accumulator();
            map.put(key, accumulator);
        }
        return accumulator;
    }

    private static String firstName(ContainerSpec spec) {
        // A missing name list, first element or value all give an empty name instead of null.
        if (spec.names == null || spec.names.getFirst() == null || spec.names.getFirst().value == null) {
            return "";
        }
        return spec.names.getFirst().value;
    }

    private static String nameKey(String namespace, String podName) {
        // The NUL separator keeps pairs apart that plain concatenation would merge, such as
        // ("ab","c") and ("a","bc"); null parts count as empty.
        return nullToEmpty(namespace) + '\0' + nullToEmpty(podName);
    }

    private static TreeMap<Integer, Integer> stateCounts(List<Entry> entries) {
        TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
        for (Entry entry : entries) {
            Integer count = counts.get(entry.state);
            counts.put(entry.state, count == null ? 1 : count.intValue() + 1);
        }
        return counts;
    }

    private static String aggregateKubeState(List<Entry> entries) {
        // Keeps the highest-ranked kube state, with ties going to the first entry in sorted order;
        // rank 0 never wins, so the result is empty when no entry is terminated, waiting or
        // running.
        String selected = "";
        int selectedRank = 0;
        for (Entry entry : entries) {
            int rank = kubeStateRank(entry.kubeState);
            if (rank > selectedRank) {
                selected = entry.kubeState;
                selectedRank = rank;
            }
        }
        return selected;
    }

    private static int kubeStateRank(String state) {
        // Severity order: terminated 3, waiting 2, running 1, anything else 0.
        if ("terminated".equals(state)) {
            return 3;
        }
        if ("waiting".equals(state)) {
            return 2;
        }
        if ("running".equals(state)) {
            return 1;
        }
        return 0;
    }

    private static String joinIds(List<Entry> entries) {
        List<String> values = new ArrayList<String>(entries.size());
        for (Entry entry : entries) {
            values.add(entry.containerId);
        }
        return join(values);
    }

    private static String joinKeys(List<Entry> entries) {
        List<String> values = new ArrayList<String>(entries.size());
        for (Entry entry : entries) {
            values.add(String.valueOf(entry.containerKey));
        }
        return join(values);
    }

    private static String joinNames(List<Entry> entries) {
        List<String> values = new ArrayList<String>(entries.size());
        for (Entry entry : entries) {
            values.add(entry.containerName);
        }
        return join(values);
    }

    private static String joinStateCounts(TreeMap<Integer, Integer> counts) {
        List<String> values = new ArrayList<String>(counts.size());
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            values.add(entry.getKey() + " : " + entry.getValue());
        }
        return join(values);
    }

    /**
     * Joins with ", " and writes null as empty, so positions line up across the id, name and key
     * lists.
     */
    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            String value = values.get(i);
            builder.append(value == null ? "" : value);
        }
        return builder.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static final class Accumulator {
        private final List<Entry> entries = new ArrayList<Entry>();

        private void add(Entry entry) {
            entries.add(entry);
        }

        private List<Entry> sortedEntries() {
            // Sorts a copy, leaving the accumulator's insertion order untouched; ordering by
            // container id keeps ids, names and keys in matching positions and stable across
            // calls.
            List<Entry> sorted = new ArrayList<Entry>(entries);
            Collections.sort(sorted, new Comparator<Entry>() {
                @Override
                public int compare(Entry left, Entry right) {
                    int byId = left.containerId.compareTo(right.containerId);
                    if (byId != 0) {
                        return byId;
                    }
                    return Integer.compare(left.containerKey, right.containerKey);
                }
            });
            return sorted;
        }
    }

    private static final class Entry {
        private final String containerId;
        private final int containerKey;
        private final String containerName;
        private final int state;
        private final String kubeState;
        private final String podUid;
        private final String namespace;
        private final String podName;

        private Entry(String containerId, int containerKey, String containerName, int state, String kubeState,
                      String podUid, String namespace, String podName) {
            this.containerId = containerId;
            this.containerKey = containerKey;
            // A null name is stored as empty; the other string fields may stay null.
            this.containerName = containerName == null ? "" : containerName;
            this.state = state;
            this.kubeState = kubeState;
            this.podUid = podUid;
            this.namespace = namespace;
            this.podName = podName;
        }
    }
}
