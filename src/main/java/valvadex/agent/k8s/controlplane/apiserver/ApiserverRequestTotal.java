package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One row of /apiserver-request-total.
 */
public class ApiserverRequestTotal extends ApiserverRequestLabels {
    private String code;
    private double counter;

    public String getCode() {
        return code;
    }

    public double getCounter() {
        return counter;
    }
}
