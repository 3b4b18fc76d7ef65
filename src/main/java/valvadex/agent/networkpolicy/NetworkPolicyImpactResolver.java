/*
 * Works out which pods a network policy selects: pods in the policy's namespace whose labels
 * satisfy its podSelector, returned as sorted UIDs.
 */
package valvadex.agent.networkpolicy;

import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1NetworkPolicy;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.util.labels.LabelSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class NetworkPolicyImpactResolver {
    private NetworkPolicyImpactResolver() {
    }

    public static List<String> selectPodUids(V1NetworkPolicy policy, Iterable<V1Pod> pods) {
        // Without metadata or spec nothing is selected and the shared immutable empty list is
        // returned.
        if (policy == null || policy.getMetadata() == null || policy.getSpec() == null) {
            return Collections.emptyList();
        }
        String policyNamespace = policy.getMetadata().getNamespace();
        V1LabelSelector podSelector = policy.getSpec().getPodSelector();
        // A policy with no podSelector is matched with the library's empty selector.
        LabelSelector selector = podSelector == null ? LabelSelector.empty() : LabelSelector.parse(podSelector);

        List<String> selectedPodUids = new ArrayList<String>();
        if (pods == null) {
            return selectedPodUids;
        }
        for (V1Pod pod : pods) {
            // Namespaces compare exactly, so a policy with a null namespace only matches pods
            // whose namespace is also null.
            if (pod == null || pod.getMetadata() == null || !equals(policyNamespace, pod.getMetadata().getNamespace())) {
                continue;
            }
            Map<String, String> labels = pod.getMetadata().getLabels();
            // Pods without labels are tested against an empty map, and pods without a UID are
            // never reported.
            if (selector.test(labels == null ? Collections.<String, String>emptyMap() : labels)
                    && pod.getMetadata().getUid() != null) {
                selectedPodUids.add(pod.getMetadata().getUid());
            }
        }
        // Sorting makes the result independent of the order the pods were iterated in.
        Collections.sort(selectedPodUids);
        return selectedPodUids;
    }

    private static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
