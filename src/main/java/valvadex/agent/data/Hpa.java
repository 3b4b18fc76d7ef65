/*
 * Holds one autoscaler's identity, replica counts, labels and metrics, gathered through public
 * fields and the add and set methods, and writes them into a TagCountPack with populate. Identity
 * fields and labels go into the pack's tags, while counts and metrics become values. Pod metrics
 * are converted to numbers by resource kind, external metrics are split into _avg and _tgt values,
 * and resource metrics become resource_ integers. Null counts and empty scale-target fields are
 * left out.
 */
package valvadex.agent.data;

import java.util.Iterator;
import java.util.Map;

import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class Hpa {
    private static final String _AVG_POSTFIX = "_avg";
    private static final String METRIC_EXTERNAL_PREFIX = "metric_external_";
    private static final String METRIC_POD_PREFIX = "metric_pod_";

    public String namespace;
    public String name;
    public String owner_id;
    public String owner_name;
    public String owner_kind;
    public String scaleTargetKind;
    public String scaleTargetName;
    public String scaleTargetApiVersion;
    public long creationTimeMillis;

    public Integer currentReplicas;
    public Integer desiredReplicas;
    public long lastScaleTime;
    public Long observedGeneration;

    public Integer maxReplicas;
    public Integer minReplicas;

    /**
     * Raw quantity strings keyed by metric name, as given to addPodMetric; they are parsed only in
     * populate.
     */
    private StringKeyLinkedMap<String> podMetrics = new StringKeyLinkedMap<String>();

    public void addPodMetric(String metricName, String value) {
        this.podMetrics.put(metricName, value);
    }

    /**
     * Each entry holds the current average at index 0 and the target at index 1.
     */
    private StringKeyLinkedMap<Float[]> externalMetrics = new StringKeyLinkedMap<Float[]>();
    private Map<String, String> labels;

    /**
     * Target average utilization per resource name, written by populate as resource_<name>.
     */
    private StringKeyLinkedMap<Integer> resourceMetric = new StringKeyLinkedMap<Integer>();


    public void addExternalMetric(String metricName, float avg, float tgt) {
        this.externalMetrics.put(metricName, new Float[]{avg, tgt});
    }
    public void populate(TagCountPack pack) {
        pack.tags.put("namespace", namespace);
        pack.tags.put("name", name);
        pack.tags.put("owner_kind", owner_kind);
        pack.tags.put("owner_id", owner_id);
        pack.tags.put("owner_name", owner_name);
        if (StringUtil.isNotEmpty(scaleTargetKind)) {
            pack.tags.put("scaleTargetKind", scaleTargetKind);
        }
        if (StringUtil.isNotEmpty(scaleTargetName)) {
            pack.tags.put("scaleTargetName", scaleTargetName);
        }
        if (StringUtil.isNotEmpty(scaleTargetApiVersion)) {
            pack.tags.put("scaleTargetApiVersion", scaleTargetApiVersion);
        }
        if(creationTimeMillis > 0) {
            pack.tags.put("creationTimeMillis", creationTimeMillis);
        }
        // Labels are copied into the tags after the fixed ones, one tag per label entry.
        if (labels != null) {
            Iterator<Map.Entry<String, String>> entries = labels.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                pack.tags.put(entry.getKey(), entry.getValue());
            }
        }

        if (currentReplicas != null) {
            pack.put("currentReplicas", currentReplicas.intValue());
        }
        if (desiredReplicas != null) {
            pack.put("desiredReplicas", desiredReplicas.intValue());
        }
        // Written even when never set, as 0.
        pack.put("lastScaleTime", lastScaleTime);
        if (observedGeneration != null) {
            pack.put("observedGeneration", observedGeneration.longValue());
        }


        if (maxReplicas != null) {
            pack.put("maxReplicas", maxReplicas.intValue());
        }
        if (minReplicas != null) {
            pack.put("minReplicas", minReplicas.intValue());
        }

        // A cpu or memory value that Float.parseFloat cannot read throws NumberFormatException out
        // of populate.
        for (String k : podMetrics.keyArray()) {
            if ("cpu".equals(k)) {
                // cpu is sent in millicores: "250m" has the suffix removed and gives 250.0; a
                // plain "1" is in cores and gives 1000.0.
                if (podMetrics.get(k).endsWith("m")) {
                    pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX, Float.parseFloat(StringUtil.replace(podMetrics.get(k), "m", "")));
                } else {
                    pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX, Float.parseFloat(podMetrics.get(k)) * 1000);
                }
            } else if ("memory".equals(k)) {
                // Memory ending in m is divided by 1000, so "500m" gives 0.5. Otherwise every run
                // of letters is removed and the number is kept as is: "128Mi" gives 128.0 and
                // "1Gi" gives 1.0.
                if (podMetrics.get(k).endsWith("m")) {
                    pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX, Float.parseFloat(StringUtil.replace(podMetrics.get(k), "m", "")) / 1000);
                } else {
                    pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX, Float.parseFloat(podMetrics.get(k).replaceAll("[a-zA-Z]+", "")));
                }
            } else {
                // Any other pod metric is put as its raw string.
                pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX, podMetrics.get(k));
            }
        }
        // For example, addExternalMetric("q", 3.5f, 10f) yields metric_external_q_avg = 3.5 and
        // metric_external_q_tgt = 10.0.
        for (String k : externalMetrics.keyArray()) {
            pack.put(METRIC_EXTERNAL_PREFIX + k + _AVG_POSTFIX, externalMetrics.get(k)[0].floatValue());
            pack.put(METRIC_EXTERNAL_PREFIX + k + "_tgt", externalMetrics.get(k)[1].floatValue());
        }
        for (String k : resourceMetric.keyArray()) {
            pack.put("resource_" + k, resourceMetric.get(k).intValue());
        }
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public Map<String, String> getLabels() {
        return this.labels;
    }

    public void setResourceMetric(String name, Integer targetAverageUtilization) {
        this.resourceMetric.put(name, targetAverageUtilization);
    }
}
