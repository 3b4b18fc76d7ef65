package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One row of /apiserver-current-inflight-requests.
 */
public class ApiserverCurrentInflightRequests {
    private String requestKind;
    private String instance;
    private double gauge;

    public String getRequestKind() {
        return requestKind;
    }

    public String getInstance() {
        return instance;
    }

    public double getGauge() {
        return gauge;
    }
}
