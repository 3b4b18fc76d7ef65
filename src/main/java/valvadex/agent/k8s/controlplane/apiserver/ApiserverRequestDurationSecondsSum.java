package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One series' sum of observed values.
 */
public class ApiserverRequestDurationSecondsSum extends ApiserverRequestLabels {
    private double sampleSum;

    public double getSampleSum() {
        return sampleSum;
    }
}
