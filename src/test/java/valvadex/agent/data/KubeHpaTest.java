/*
 * Turns autoscaling v2 and v1 HorizontalPodAutoscaler objects, parsed from JSON by the Kubernetes
 * client, into KubeHpa and checks the populated pack. The target and current metric lists stay
 * index-aligned with one entry per spec metric, and UNKNOWN fills any slot that status leaves
 * without a value.
 */
package valvadex.agent.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.kubernetes.client.openapi.JSON;
import io.kubernetes.client.openapi.models.V1HorizontalPodAutoscaler;
import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscaler;

import org.junit.jupiter.api.Test;

import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;

class KubeHpaTest {

    @Test
    void v2AndV1AutoscalersBecomeAlignedMetricLists() {
        V2HorizontalPodAutoscaler v2 = new JSON().deserialize("""
                {"metadata": {"uid": "h1", "name": "web", "namespace": "shop"},
                 "spec": {"scaleTargetRef": {"kind": "Deployment", "name": "web"}, "minReplicas": 1, "maxReplicas": 5,
                  "metrics": [{"type": "Resource", "resource": {"name": "cpu", "target": {"averageUtilization": 80}}},
                              {"type": "Pods", "pods": {"metric": {"name": "requests"}, "target": {"averageValue": "1k"}}}]},
                 "status": {"currentReplicas": 2, "desiredReplicas": 3,
                  "currentMetrics": [{"type": "Resource", "resource": {"name": "cpu", "current": {"averageUtilization": 45}}}],
                  "conditions": [{"type": "AbleToScale", "status": "True"}]}}
                """, V2HorizontalPodAutoscaler.class);
        TagCountPack pack = new TagCountPack();
        // fromV2 keeps the spec order: the cpu resource first, then the pods metric named
        // requests.
        KubeHpa.fromV2(v2).populate(pack);

        assertEquals("web", pack.tags.getText("hpaName"));
        assertEquals(5, pack.fields.getInt("maxReplicas"));
        // The pods metric carries a "pods:" prefix before its name.
        assertArrayEquals(new String[] { "cpu", "pods:requests" }, list(pack, "targetMetricType"));
        // A utilization target gains a % sign, and an averageValue quantity such as "1k" is kept
        // as written.
        assertArrayEquals(new String[] { "80%", "1k" }, list(pack, "targetValue"));
        // The pods metric has no current value in status.
        assertArrayEquals(new String[] { "45%", KubeHpa.UNKNOWN }, list(pack, "currentValue"));
        // Each status condition becomes a field named condition plus its type, holding the status
        // text.
        assertEquals("True", pack.fields.getText("conditionAbleToScale"));

        // v1 holds only a CPU utilization percentage, which gives one-entry lists.
        V1HorizontalPodAutoscaler v1 = new JSON().deserialize(
                "{\"metadata\": {\"name\": \"api\"}, \"spec\": {\"maxReplicas\": 4, \"targetCPUUtilizationPercentage\": 70}}",
                V1HorizontalPodAutoscaler.class);
        TagCountPack pack1 = new TagCountPack();
        KubeHpa.fromV1(v1).populate(pack1);
        assertArrayEquals(new String[] { "70%" }, list(pack1, "targetValue"));
        // The v1 JSON has no status, so the current value is UNKNOWN.
        assertArrayEquals(new String[] { KubeHpa.UNKNOWN }, list(pack1, "currentValue"));
    }

    private static String[] list(TagCountPack pack, String key) {
        return ((ListValue) pack.fields.get(key)).toStringArray();
    }
}
