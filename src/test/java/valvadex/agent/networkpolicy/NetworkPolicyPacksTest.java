/*
 * Drives NetworkPolicyEventController through a policy add, a pod relabel and a policy delete in
 * namespace shop. It then drains QueuedPacks for the sink's TagCountPacks and checks their order,
 * their pcode, the policy name and the selected pod UIDs. ns2licenseMap maps shop to
 * "4711-secret", and pcode 4711 is expected on every pack; the previous map is restored
 * afterwards.
 */
package valvadex.agent.networkpolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1NetworkPolicy;
import io.kubernetes.client.openapi.models.V1NetworkPolicySpec;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.confbase.ConfbaseClient;
import valvadex.agent.net.QueuedPacks;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

class NetworkPolicyPacksTest {
    private final MapValue savedLicences = ConfbaseClient.getInstance().ns2licenseMap;

    @AfterEach
    void restore() {
        ConfbaseClient.getInstance().ns2licenseMap = savedLicences;
    }

    @Test
    void policyEventsAndPodLabelChangesReachTheNamespaceProject() {
        MapValue licences = new MapValue();
        licences.put("shop", "4711-secret");
        ConfbaseClient.getInstance().ns2licenseMap = licences;

        // The controller's supplier copies this list on each call, so it sees every later change
        // to the list, such as the relabel, without sharing the list itself.
        final List<V1Pod> pods = new ArrayList<V1Pod>(Arrays.asList(pod("uid-a", "web"), pod("uid-b", "db")));
        // Built as the agent's own controller is, with this list standing in for the pod cache.
        NetworkPolicyEventController controller = new NetworkPolicyEventController(
                new NetworkPolicyStateManager(new NetworkPolicyTagCountEventSink()), () -> new ArrayList<V1Pod>(pods));

        // The selector app=web matches only uid-a at first, because uid-b is labelled db.
        V1NetworkPolicy policy = new V1NetworkPolicy()
                .metadata(new V1ObjectMeta().uid("np-1").name("web-only").namespace("shop").resourceVersion("7"))
                .spec(new V1NetworkPolicySpec().podSelector(new V1LabelSelector().putMatchLabelsItem("app", "web"))
                        .policyTypes(Collections.singletonList("Ingress")));
        controller.onPolicyEvent("ADDED", policy);

        // The db pod turning into a web pod widens the policy.
        V1Pod relabelled = pod("uid-b", "web");
        // set returns the replaced pod, which is passed as the previous state so the controller
        // can compare old and new labels.
        V1Pod previous = pods.set(1, relabelled);
        controller.onPodChanged(previous, relabelled);

        // The delete carries metadata only, with the same uid and a newer resourceVersion.
        controller.onPolicyEvent("DELETED", new V1NetworkPolicy()
                .metadata(new V1ObjectMeta().uid("np-1").name("web-only").namespace("shop").resourceVersion("8")));

        List<String> seen = new ArrayList<String>();
        long deadline = System.currentTimeMillis() + 3000;
        // Packs may arrive after the calls return, so the queue is drained repeatedly for up to 3
        // seconds until three sink packs are seen; packs of other categories are skipped.
        while (seen.size() < 3 && System.currentTimeMillis() < deadline) {
            for (AbstractPack p : QueuedPacks.drain(200)) {
                if (p instanceof TagCountPack && NetworkPolicyTagCountEventSink.CATEGORY.equals(((TagCountPack) p).category)) {
                    TagCountPack t = (TagCountPack) p;
                    assertEquals(4711L, t.pcode);
                    assertEquals("web-only", t.getTagString("networkPolicyName"));
                    // The delete carried no spec, so the impact is still computed from the cached one.
                    seen.add(t.getTagString("eventType") + " "
                            + Arrays.toString(((ListValue) t.fields.get("selectedPodUids")).toStringArray()));
                }
            }
        }
        // Expected order: the add selects uid-a, the relabel widens the set to both pods, and the
        // delete reports the last set.
        assertEquals(Arrays.asList("ADDED [uid-a]", "IMPACT_CHANGED [uid-a, uid-b]", "DELETED [uid-a, uid-b]"), seen);
    }

    private static V1Pod pod(String uid, String app) {
        return new V1Pod().metadata(new V1ObjectMeta().uid(uid).name(uid).namespace("shop").putLabelsItem("app", app));
    }
}
