package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One series' sum of observed values.
 */
public class EtcdRequestDurationSecondsSum extends EtcdRequestLabels {
    private double sampleSum;

    public double getSampleSum() {
        return sampleSum;
    }
}
