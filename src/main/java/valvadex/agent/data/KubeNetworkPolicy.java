/*
 * Turns a Kubernetes NetworkPolicy watch event into a TagCountPack. Identity fields go into string
 * tags. The spec is rewritten by the normalize helpers into nested MapValue and ListValue trees
 * and stored as fields. Instances are built only through from, which sorts the selected pod UIDs.
 * populate handles metadata first, then policy types and pods, then the spec; its last step hashes
 * the normalized spec fields it has just stored, so that step must stay after the rule and
 * selector puts.
 */
package valvadex.agent.data;

import io.kubernetes.client.custom.IntOrString;
import io.kubernetes.client.openapi.models.V1IPBlock;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1LabelSelectorRequirement;
import io.kubernetes.client.openapi.models.V1NetworkPolicy;
import io.kubernetes.client.openapi.models.V1NetworkPolicyEgressRule;
import io.kubernetes.client.openapi.models.V1NetworkPolicyIngressRule;
import io.kubernetes.client.openapi.models.V1NetworkPolicyPeer;
import io.kubernetes.client.openapi.models.V1NetworkPolicyPort;
import io.kubernetes.client.openapi.models.V1NetworkPolicySpec;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

public final class KubeNetworkPolicy {
    /**
     * Stored as specSchemaVersion next to the normalized spec, and written only when a spec
     * exists.
     */
    private static final int SPEC_SCHEMA_VERSION = 1;

    private final V1NetworkPolicy policy;
    private final String eventType;
    private final List<String> selectedPodUids;

    private KubeNetworkPolicy(V1NetworkPolicy policy, String eventType, List<String> selectedPodUids) {
        this.policy = policy;
        this.eventType = eventType;
        // Copies the caller's list, treating null as empty, so the sort below never mutates it;
        // ["b","a"] is kept as ["a","b"].
        this.selectedPodUids = new ArrayList<String>(selectedPodUids == null ? Collections.<String>emptyList() : selectedPodUids);
        Collections.sort(this.selectedPodUids);
    }

    public static KubeNetworkPolicy from(V1NetworkPolicy policy, String eventType, List<String> selectedPodUids) {
        return new KubeNetworkPolicy(policy, eventType, selectedPodUids);
    }

    /**
     * Missing metadata gives empty-string tags rather than absent ones, while generation and
     * creation time are put only when present. policyTypes and selectedPodUids are always put, as
     * empty lists when there is nothing to report. Fields taken from the spec appear only when the
     * spec is non-null.
     */
    public void populate(TagCountPack pack) {
        V1ObjectMeta metadata = policy == null ? null : policy.getMetadata();
        pack.tags.put("networkPolicyUid", nullSafe(metadata == null ? null : metadata.getUid()));
        pack.tags.put("networkPolicyName", nullSafe(metadata == null ? null : metadata.getName()));
        pack.tags.put("namespace", nullSafe(metadata == null ? null : metadata.getNamespace()));
        pack.tags.put("resourceVersion", nullSafe(metadata == null ? null : metadata.getResourceVersion()));
        pack.tags.put("eventType", nullSafe(eventType));
        if (metadata != null && metadata.getGeneration() != null) {
            pack.put("generation", metadata.getGeneration().longValue());
        }
        if (metadata != null && metadata.getCreationTimestamp() != null) {
            pack.put("creationTimeMillis", metadata.getCreationTimestamp().toInstant().toEpochMilli());
        }

        ListValue policyTypes = stringList(policy == null || policy.getSpec() == null ? null : policy.getSpec().getPolicyTypes());
        pack.put("policyTypes", policyTypes);

        ListValue selectedPods = new ListValue();
        for (String podUid : selectedPodUids) {
            selectedPods.add(podUid);
        }
        pack.put("selectedPodUids", selectedPods);

        if (policy != null && policy.getSpec() != null) {
            V1NetworkPolicySpec spec = policy.getSpec();
            pack.put("specSchemaVersion", SPEC_SCHEMA_VERSION);
            if (spec.getPodSelector() != null) {
                pack.put("podSelector", normalizeSelector(spec.getPodSelector()));
            }
            pack.put("ingressRules", normalizeIngressRules(spec.getIngress()));
            pack.put("egressRules", normalizeEgressRules(spec.getEgress()));
            // Must run after podSelector, ingressRules and egressRules are put, because specHash
            // reads them back from the pack.
            pack.put("specHash", specHash(pack));
        }
    }

    /**
     * Rebuilds a map of the normalized selector, policy types and rules from pack.fields and
     * hashes its serialized bytes. Selected pod UIDs, metadata and event type are left out, so
     * they do not affect the value.
     */
    private static long specHash(TagCountPack pack) {
        MapValue normalizedSpec = new MapValue();
        if (pack.fields.containsKey("podSelector")) {
            normalizedSpec.put("podSelector", pack.fields.get("podSelector"));
        }
        normalizedSpec.put("policyTypes", pack.fields.get("policyTypes"));
        normalizedSpec.put("ingressRules", pack.fields.get("ingressRules"));
        normalizedSpec.put("egressRules", pack.fields.get("egressRules"));
        return HashUtil.hash64(DataOutputX.toBytes(normalizedSpec));
    }

    private static ListValue normalizeIngressRules(List<V1NetworkPolicyIngressRule> rules) {
        ListValue values = new ListValue();
        if (rules == null) {
            return values;
        }
        // Null rules are skipped, so [null, rule] produces one entry; every other rule keeps its
        // position, with empty lists when from or ports is null.
        for (V1NetworkPolicyIngressRule rule : rules) {
            if (rule == null) {
                continue;
            }
            MapValue value = new MapValue();
            value.put("from", normalizePeers(rule.getFrom()));
            value.put("ports", normalizePorts(rule.getPorts()));
            values.add(value);
        }
        return values;
    }

    private static ListValue normalizeEgressRules(List<V1NetworkPolicyEgressRule> rules) {
        ListValue values = new ListValue();
        if (rules == null) {
            return values;
        }
        // Mirrors the ingress loop, with the peer list stored under to instead of from.
        for (V1NetworkPolicyEgressRule rule : rules) {
            if (rule == null) {
                continue;
            }
            MapValue value = new MapValue();
            value.put("to", normalizePeers(rule.getTo()));
            value.put("ports", normalizePorts(rule.getPorts()));
            values.add(value);
        }
        return values;
    }

    private static ListValue normalizePeers(List<V1NetworkPolicyPeer> peers) {
        ListValue values = new ListValue();
        if (peers == null) {
            return values;
        }
        for (V1NetworkPolicyPeer peer : peers) {
            if (peer == null) {
                continue;
            }
            // A peer with no selector or IP block still adds an empty map, so peer count and order
            // are preserved.
            MapValue value = new MapValue();
            if (peer.getNamespaceSelector() != null) {
                value.put("namespaceSelector", normalizeSelector(peer.getNamespaceSelector()));
            }
            if (peer.getPodSelector() != null) {
                value.put("podSelector", normalizeSelector(peer.getPodSelector()));
            }
            if (peer.getIpBlock() != null) {
                value.put("ipBlock", normalizeIpBlock(peer.getIpBlock()));
            }
            values.add(value);
        }
        return values;
    }

    /**
     * Callers check for null before calling, since selector is dereferenced directly.
     */
    private static MapValue normalizeSelector(V1LabelSelector selector) {
        MapValue value = new MapValue();
        MapValue matchLabels = new MapValue();
        if (selector.getMatchLabels() != null) {
            // Copying through a TreeMap inserts labels in sorted key order, independent of the
            // source map's iteration order; for example, {tier, app} is inserted as app then tier.
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(selector.getMatchLabels()).entrySet()) {
                matchLabels.put(entry.getKey(), entry.getValue());
            }
        }
        value.put("matchLabels", matchLabels);

        ListValue matchExpressions = new ListValue();
        if (selector.getMatchExpressions() != null) {
            // Expressions and their values keep source order, unlike labels, so reordering them
            // changes the map passed to specHash.
            for (V1LabelSelectorRequirement requirement : selector.getMatchExpressions()) {
                if (requirement == null) {
                    continue;
                }
                MapValue expression = new MapValue();
                putIfNotNull(expression, "key", requirement.getKey());
                putIfNotNull(expression, "operator", requirement.getOperator());
                expression.put("values", stringList(requirement.getValues()));
                matchExpressions.add(expression);
            }
        }
        value.put("matchExpressions", matchExpressions);
        return value;
    }

    /**
     * Like normalizeSelector, this requires a non-null block; a null except list becomes an empty
     * list.
     */
    private static MapValue normalizeIpBlock(V1IPBlock ipBlock) {
        MapValue value = new MapValue();
        putIfNotNull(value, "cidr", ipBlock.getCidr());
        value.put("except", stringList(ipBlock.getExcept()));
        return value;
    }

    private static ListValue normalizePorts(List<V1NetworkPolicyPort> ports) {
        ListValue values = new ListValue();
        if (ports == null) {
            return values;
        }
        for (V1NetworkPolicyPort port : ports) {
            if (port == null) {
                continue;
            }
            MapValue value = new MapValue();
            putIfNotNull(value, "protocol", port.getProtocol());
            IntOrString portValue = port.getPort();
            // A numeric port such as 8080 gives {portType: number, portNumber: 8080}, and a named
            // port such as http gives {portType: name, portName: http}. With no port, neither key
            // is written, leaving only protocol and endPort if set.
            if (portValue != null && portValue.isInteger()) {
                value.put("portType", "number");
                value.put("portNumber", portValue.getIntValue().intValue());
            } else if (portValue != null) {
                value.put("portType", "name");
                value.put("portName", portValue.getStrValue());
            }
            if (port.getEndPort() != null) {
                value.put("endPort", port.getEndPort().intValue());
            }
            values.add(value);
        }
        return values;
    }

    /**
     * Null becomes an empty ListValue, so callers can put the result unconditionally.
     */
    private static ListValue stringList(List<String> items) {
        ListValue values = new ListValue();
        if (items != null) {
            for (String item : items) {
                values.add(item);
            }
        }
        return values;
    }

    private static void putIfNotNull(MapValue value, String key, String item) {
        if (item != null) {
            value.put(key, item);
        }
    }

    /**
     * Maps a missing value to the empty string, so every identity tag is always written.
     */
    private static String nullSafe(String value) {
        return value == null ? "" : value;
    }
}
