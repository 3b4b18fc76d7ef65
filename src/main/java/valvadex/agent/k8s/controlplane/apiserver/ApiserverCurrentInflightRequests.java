package valvadex.agent.k8s.controlplane.apiserver;

import valvadex.agent.k8s.controlplane.GaugeRow;

/**
 * One row of /apiserver-current-inflight-requests.
 */
public class ApiserverCurrentInflightRequests extends GaugeRow {
    private String requestKind;

    public String getRequestKind() {
        return requestKind;
    }
}
