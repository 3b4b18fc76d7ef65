package valvadex.agent.k8s.controlplane.apiserver;

import valvadex.agent.k8s.controlplane.GaugeRow;

/**
 * One row of /go-threads.
 */
public class GoThreads extends GaugeRow {
}
