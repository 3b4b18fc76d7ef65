package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One series' sample count; null when the helper has none.
 */
public class ApiserverRequestDurationSecondsCount extends ApiserverRequestLabels {
    private Long sampleCount;

    public Long getSampleCount() {
        return sampleCount;
    }
}
