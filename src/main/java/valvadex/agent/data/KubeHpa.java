/*
 * Builds a flat view of a Kubernetes HorizontalPodAutoscaler from either the autoscaling v2 or v1
 * client model and writes it into a TagCountPack. fromV2 and fromV1 copy metadata, scale target
 * and replica counts, skipping any missing section, and record each metric through addMetric as a
 * type label, a target and a current value. For v2, collectV2Metrics labels each spec metric by
 * its source, findV2Current looks up the matching status entry, and collectV2Conditions keeps
 * three condition statuses; v1 yields at most one cpu metric. populate then emits identity as
 * tags, and counts, metric lists and conditions as values.
 */
package valvadex.agent.data;

import io.kubernetes.client.openapi.models.V1HorizontalPodAutoscaler;
import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscaler;
import io.kubernetes.client.openapi.models.V2HorizontalPodAutoscalerCondition;
import io.kubernetes.client.openapi.models.V2MetricSpec;
import io.kubernetes.client.openapi.models.V2MetricStatus;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.StringUtil;

public class KubeHpa {
    /**
     * Stored by addMetric in place of a missing target or current value, so each list holds a
     * string at every index.
     */
    public static final String UNKNOWN = "<unknown>";

    public String uid;
    public String name;
    public String namespace;
    public long creationTimeMillis;

    public String scaleTargetKind;
    public String scaleTargetName;
    public String scaleTargetApiVersion;

    public Integer minReplicas;
    public Integer maxReplicas;
    public Integer currentReplicas;
    public Integer desiredReplicas;

    /**
     * Parallel lists in which index i of each describes the same metric; within this class only
     * addMetric appends to them, which keeps their sizes equal for populate's shared-index loop.
     */
    public final List<String> metricTypes = new ArrayList<String>();
    public final List<String> targetValues = new ArrayList<String>();
    public final List<String> currentValues = new ArrayList<String>();

    /**
     * Status strings of the AbleToScale, ScalingActive and ScalingLimited conditions; only the v2
     * path sets them.
     */
    public String conditionAbleToScale;
    public String conditionScalingActive;
    public String conditionScalingLimited;

    public void addMetric(String type, String target, String current) {
        metricTypes.add(type);
        targetValues.add(target == null ? UNKNOWN : target);
        currentValues.add(current == null ? UNKNOWN : current);
    }

    public void populate(TagCountPack pack) {
        // Identity tags are always written, with null turned into an empty string by nullSafe.
        pack.tags.put("hpaUid", nullSafe(uid));
        pack.tags.put("hpaName", nullSafe(name));
        pack.tags.put("namespace", nullSafe(namespace));
        if (creationTimeMillis > 0) {
            pack.tags.put("creationTimeMillis", creationTimeMillis);
        }
        if (StringUtil.isNotEmpty(scaleTargetKind)) {
            pack.tags.put("scaleTargetKind", scaleTargetKind);
        }
        if (StringUtil.isNotEmpty(scaleTargetName)) {
            pack.tags.put("scaleTargetName", scaleTargetName);
        }
        if (StringUtil.isNotEmpty(scaleTargetApiVersion)) {
            pack.tags.put("scaleTargetApiVersion", scaleTargetApiVersion);
        }

        if (minReplicas != null) {
            pack.put("minReplicas", minReplicas.intValue());
        }
        if (maxReplicas != null) {
            pack.put("maxReplicas", maxReplicas.intValue());
        }
        if (currentReplicas != null) {
            pack.put("currentReplicas", currentReplicas.intValue());
        }
        if (desiredReplicas != null) {
            pack.put("desiredReplicas", desiredReplicas.intValue());
        }

        // The three lists are sent as ListValues in the same order, so a reader pairs them by
        // position; with no metrics, three empty lists are still put.
        ListValue typeLv = new ListValue();
        ListValue targetLv = new ListValue();
        ListValue currentLv = new ListValue();
        for (int i = 0; i < metricTypes.size(); i++) {
            typeLv.add(metricTypes.get(i));
            targetLv.add(targetValues.get(i));
            currentLv.add(currentValues.get(i));
        }
        pack.put("targetMetricType", typeLv);
        pack.put("targetValue", targetLv);
        pack.put("currentValue", currentLv);

        // Each condition is put only when a status was found, so v1-built objects carry none.
        if (StringUtil.isNotEmpty(conditionAbleToScale)) {
            pack.put("conditionAbleToScale", conditionAbleToScale);
        }
        if (StringUtil.isNotEmpty(conditionScalingActive)) {
            pack.put("conditionScalingActive", conditionScalingActive);
        }
        if (StringUtil.isNotEmpty(conditionScalingLimited)) {
            pack.put("conditionScalingLimited", conditionScalingLimited);
        }

    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Each section of the autoscaler is read only when it is non-null, so fields stay null or 0
     * when the API object lacks it, and populate then omits them.
     */
    public static KubeHpa fromV2(V2HorizontalPodAutoscaler autoscaler) {
        KubeHpa hpa = new KubeHpa();

        if (autoscaler.getMetadata() != null) {
            hpa.uid = autoscaler.getMetadata().getUid();
            hpa.name = autoscaler.getMetadata().getName();
            hpa.namespace = autoscaler.getMetadata().getNamespace();
            if (autoscaler.getMetadata().getCreationTimestamp() != null) {
                hpa.creationTimeMillis = autoscaler.getMetadata().getCreationTimestamp().toInstant().toEpochMilli();
            }
        }

        if (autoscaler.getSpec() != null) {
            if (autoscaler.getSpec().getScaleTargetRef() != null) {
                hpa.scaleTargetKind = autoscaler.getSpec().getScaleTargetRef().getKind();
                hpa.scaleTargetName = autoscaler.getSpec().getScaleTargetRef().getName();
                hpa.scaleTargetApiVersion = autoscaler.getSpec().getScaleTargetRef().getApiVersion();
            }
            // Copied as returned, so a null value stays null and populate leaves it out.
            hpa.minReplicas = autoscaler.getSpec().getMinReplicas();
            hpa.maxReplicas = autoscaler.getSpec().getMaxReplicas();
        }

        if (autoscaler.getStatus() != null) {
            hpa.currentReplicas = autoscaler.getStatus().getCurrentReplicas();
            hpa.desiredReplicas = autoscaler.getStatus().getDesiredReplicas();
        }

        collectV2Metrics(autoscaler, hpa);
        collectV2Conditions(autoscaler, hpa);

        return hpa;
    }

    /**
     * For each spec metric, the type label comes from whichever source is set, checked in the
     * order resource, pods, external, object; a metric with none of them is skipped. Resource
     * metrics use the bare resource name, such as "cpu", and the others use pods:, external: or
     * object: plus the metric name. findV2Current then looks up the current value by that same
     * label.
     */
    private static void collectV2Metrics(V2HorizontalPodAutoscaler autoscaler, KubeHpa hpa) {
        if (autoscaler.getSpec() == null || autoscaler.getSpec().getMetrics() == null) {
            return;
        }
        for (V2MetricSpec m : autoscaler.getSpec().getMetrics()) {
            String type = null;
            String target = null;
            if (m.getResource() != null) {
                type = m.getResource().getName();
                if (m.getResource().getTarget() != null) {
                    // Resource targets prefer utilization: an averageUtilization of 70 gives
                    // "70%", and without it the average quantity's suffixed string is used, such
                    // as "500m".
                    target = formatTarget(
                            m.getResource().getTarget().getAverageUtilization(),
                            m.getResource().getTarget().getAverageValue() == null
                                ? null : m.getResource().getTarget().getAverageValue().toSuffixedString());
                }
            } else if (m.getPods() != null) {
                type = "pods:" + m.getPods().getMetric().getName();
                if (m.getPods().getTarget() != null && m.getPods().getTarget().getAverageValue() != null) {
                    target = m.getPods().getTarget().getAverageValue().toSuffixedString();
                }
            } else if (m.getExternal() != null) {
                type = "external:" + m.getExternal().getMetric().getName();
                if (m.getExternal().getTarget() != null) {
                    // External targets prefer the average value and fall back to the plain value;
                    // with neither, target stays null and addMetric stores UNKNOWN.
                    if(m.getExternal().getTarget().getAverageValue() != null) {
                        target = m.getExternal().getTarget().getAverageValue().toSuffixedString();
                    } else if(m.getExternal().getTarget().getValue() != null) {
                        target = m.getExternal().getTarget().getValue().toSuffixedString();
                    }
                }
            } else if (m.getObject() != null) {
                type = "object:" + m.getObject().getMetric().getName();
                if (m.getObject().getTarget() != null && m.getObject().getTarget().getValue() != null) {
                    target = m.getObject().getTarget().getValue().toSuffixedString();
                }
            } else {
                continue;
            }
            String current = findV2Current(autoscaler, type);
            hpa.addMetric(type, target, current);
        }
    }

    /**
     * Returns the current value of the first status entry whose label, built as in
     * collectV2Metrics, equals type. A matching resource entry always ends the search, returning
     * null when it has no current block. Matching pods, external or object entries without a value
     * let the scan continue. Returns null when status or its metric list is missing, or when
     * nothing matches.
     */
    private static String findV2Current(V2HorizontalPodAutoscaler autoscaler, String type) {
        if (autoscaler.getStatus() == null || autoscaler.getStatus().getCurrentMetrics() == null) {
            return null;
        }
        for (V2MetricStatus m : autoscaler.getStatus().getCurrentMetrics()) {
            if (m.getResource() != null && type.equals(m.getResource().getName())) {
                if (m.getResource().getCurrent() == null) {
                    return null;
                }
                return formatTarget(
                        m.getResource().getCurrent().getAverageUtilization(),
                        m.getResource().getCurrent().getAverageValue() == null ? null : m.getResource().getCurrent().getAverageValue().toSuffixedString());
            } else if (m.getPods() != null && type.equals("pods:" + m.getPods().getMetric().getName())) {
                if (m.getPods().getCurrent() != null && m.getPods().getCurrent().getAverageValue() != null) {
                    return m.getPods().getCurrent().getAverageValue().toSuffixedString();
                }
            } else if (m.getExternal() != null && type.equals("external:" + m.getExternal().getMetric().getName())) {
                if(m.getExternal().getCurrent() != null) {
                    if(m.getExternal().getCurrent().getAverageValue() != null) {
                        return m.getExternal().getCurrent().getAverageValue().toSuffixedString();
                    } else if(m.getExternal().getCurrent().getValue() != null) {
                        return m.getExternal().getCurrent().getValue().toSuffixedString();
                    }
                }
            } else if (m.getObject() != null && type.equals("object:" + m.getObject().getMetric().getName())) {
                if (m.getObject().getCurrent() != null && m.getObject().getCurrent().getValue() != null) {
                    return m.getObject().getCurrent().getValue().toSuffixedString();
                }
            }
        }
        return null;
    }

    /**
     * Utilization wins over quantity: (80, "200m") gives "80%", (null, "200m") gives "200m", and
     * (null, null) gives null.
     */
    private static String formatTarget(Integer utilization, String quantity) {
        if (utilization != null) {
            return utilization + "%";
        }
        return quantity;
    }

    /**
     * Keeps the status of each of the three known condition types; a later entry of the same type
     * overwrites an earlier one, and other types are ignored.
     */
    private static void collectV2Conditions(V2HorizontalPodAutoscaler autoscaler, KubeHpa hpa) {
        if (autoscaler.getStatus() == null || autoscaler.getStatus().getConditions() == null) {
            return;
        }
        for (V2HorizontalPodAutoscalerCondition c : autoscaler.getStatus().getConditions()) {
            if ("AbleToScale".equals(c.getType())) {
                hpa.conditionAbleToScale = c.getStatus();
            } else if ("ScalingActive".equals(c.getType())) {
                hpa.conditionScalingActive = c.getStatus();
            } else if ("ScalingLimited".equals(c.getType())) {
                hpa.conditionScalingLimited = c.getStatus();
            }
        }
    }

    /**
     * The v1 model has only a CPU utilization target, so at most one metric is added. A target of
     * 50 with a current of 30 gives ("cpu", "50%", "30%"); with no status or no current value, the
     * current becomes UNKNOWN. Conditions stay unset.
     */
    public static KubeHpa fromV1(V1HorizontalPodAutoscaler autoscaler) {
        KubeHpa hpa = new KubeHpa();

        if (autoscaler.getMetadata() != null) {
            hpa.uid = autoscaler.getMetadata().getUid();
            hpa.name = autoscaler.getMetadata().getName();
            hpa.namespace = autoscaler.getMetadata().getNamespace();
            if (autoscaler.getMetadata().getCreationTimestamp() != null) {
                hpa.creationTimeMillis = autoscaler.getMetadata().getCreationTimestamp().toInstant().toEpochMilli();
            }
        }

        if (autoscaler.getSpec() != null) {
            if (autoscaler.getSpec().getScaleTargetRef() != null) {
                hpa.scaleTargetKind = autoscaler.getSpec().getScaleTargetRef().getKind();
                hpa.scaleTargetName = autoscaler.getSpec().getScaleTargetRef().getName();
                hpa.scaleTargetApiVersion = autoscaler.getSpec().getScaleTargetRef().getApiVersion();
            }
            hpa.minReplicas = autoscaler.getSpec().getMinReplicas();
            hpa.maxReplicas = autoscaler.getSpec().getMaxReplicas();

            // No metric is recorded when the spec has no CPU target.
            if (autoscaler.getSpec().getTargetCPUUtilizationPercentage() != null) {
                Integer current = autoscaler.getStatus() == null
                    ? null : autoscaler.getStatus().getCurrentCPUUtilizationPercentage();
                hpa.addMetric("cpu",
                    autoscaler.getSpec().getTargetCPUUtilizationPercentage() + "%",
                    current == null ? null : current + "%");
            }
        }

        if (autoscaler.getStatus() != null) {
            hpa.currentReplicas = autoscaler.getStatus().getCurrentReplicas();
            hpa.desiredReplicas = autoscaler.getStatus().getDesiredReplicas();
        }

        return hpa;
    }
}
