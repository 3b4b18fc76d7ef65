/*
 * Turns each network policy event into a TagCountPack in the "kube_network_policy" category and
 * sends it through ProjectNamespaceHelper to the policy's namespace. publish takes the project
 * code and object id from SecurityMaster and the time from DateUtil, then hands them to
 * createPack, which takes them as arguments rather than reading them itself.
 */
package valvadex.agent.networkpolicy;

import io.kubernetes.client.openapi.models.V1NetworkPolicy;

import java.util.List;

import valvadex.agent.SecurityMaster;
import valvadex.agent.data.KubeNetworkPolicy;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;

public final class NetworkPolicyTagCountEventSink implements NetworkPolicyEventSink {
    public static final String CATEGORY = "kube_network_policy";

    @Override
    public void publish(String eventType, V1NetworkPolicy policy, List<String> selectedPodUids) {
        SecurityMaster security = SecurityMaster.getInstance();
        TagCountPack pack = createPack(eventType, policy, selectedPodUids, security.PCODE, security.OID, DateUtil.currentTime());
        ProjectNamespaceHelper.getInstance().send(namespaceOf(policy), pack);
    }

    static TagCountPack createPack(String eventType, V1NetworkPolicy policy, List<String> selectedPodUids, long pcode, int oid, long time) {
        TagCountPack pack = new TagCountPack();
        pack.pcode = pcode;
        pack.oid = oid;
        pack.time = time;
        pack.category = CATEGORY;

        // KubeNetworkPolicy adds the policy details, event type and selected pod UIDs to the
        // already stamped pack.
        KubeNetworkPolicy.from(policy, eventType, selectedPodUids).populate(pack);
        return pack;
    }

    private static String namespaceOf(V1NetworkPolicy policy) {
        // Yields null when the policy or its metadata is missing, and that null is passed to send
        // unchanged.
        return policy != null && policy.getMetadata() != null ? policy.getMetadata().getNamespace() : null;
    }
}
