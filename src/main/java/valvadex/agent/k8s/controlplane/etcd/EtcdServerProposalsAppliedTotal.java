package valvadex.agent.k8s.controlplane.etcd;

import valvadex.agent.k8s.controlplane.GaugeRow;

/**
 * One row of /etcd-server-proposals-applied-total.
 */
public class EtcdServerProposalsAppliedTotal extends GaugeRow {
}
