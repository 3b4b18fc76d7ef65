/*
 * Fills an Hpa with a name, labels, and pod, external and resource metrics. It then populates a
 * TagCountPack and checks where each kind lands in tags and fields, including how quantity strings
 * are scaled.
 */
package valvadex.agent.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.FloatValue;

class HpaTest {

    @Test
    void podExternalAndResourceMetricsBecomeNumericFields() {
        Hpa hpa = new Hpa();
        hpa.name = "web";
        hpa.setLabels(Map.of("team", "payments"));
        // 250m cpu stays 250, the value in millicores.
        hpa.addPodMetric("cpu", "250m");
        // 128Mi gives 128: the suffix is dropped, not scaled to bytes.
        hpa.addPodMetric("memory", "128Mi");
        // A pod metric other than cpu and memory is kept as the text "12".
        hpa.addPodMetric("requests", "12");
        hpa.addExternalMetric("qps", 3.5f, 10f);
        hpa.setResourceMetric("cpu", 80);
        TagCountPack pack = new TagCountPack();
        hpa.populate(pack);

        assertEquals("web", pack.tags.getText("name"));
        assertEquals("payments", pack.tags.getText("team"));
        assertEquals(250f, number(pack, "metric_pod_cpu_avg"));
        assertEquals(128f, number(pack, "metric_pod_memory_avg"));
        assertEquals("12", pack.fields.getText("metric_pod_requests_avg"));
        assertEquals(3.5f, number(pack, "metric_external_qps_avg"));
        assertEquals(80, pack.fields.getInt("resource_cpu"));
        // lastScaleTime is 0 when it was never set.
        assertEquals(0L, pack.fields.getLong("lastScaleTime"));

        // Memory in milli-units is divided by 1000; a cpu value in cores becomes millicores.
        Hpa milli = new Hpa();
        milli.addPodMetric("memory", "512m");
        milli.addPodMetric("cpu", "1");
        TagCountPack pack2 = new TagCountPack();
        milli.populate(pack2);
        assertEquals(0.512f, number(pack2, "metric_pod_memory_avg"), 1e-6);
        assertEquals(1000f, number(pack2, "metric_pod_cpu_avg"));
    }

    private static float number(TagCountPack pack, String key) {
        return ((FloatValue) pack.fields.get(key)).value;
    }
}
