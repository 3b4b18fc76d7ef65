package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One series' sum of observed values.
 */
public class EtcdRequestDurationSecondsSum {
    private String operation;
    private String type;
    private String instance;
    private double sampleSum;

    public String getOperation() {
        return operation;
    }

    public String getType() {
        return type;
    }

    public String getInstance() {
        return instance;
    }

    public double getSampleSum() {
        return sampleSum;
    }
}
