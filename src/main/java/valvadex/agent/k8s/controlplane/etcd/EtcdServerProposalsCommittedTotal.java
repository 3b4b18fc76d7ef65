package valvadex.agent.k8s.controlplane.etcd;

import valvadex.agent.k8s.controlplane.GaugeRow;

/**
 * One row of /etcd-server-proposals-committed-total.
 */
public class EtcdServerProposalsCommittedTotal extends GaugeRow {
}
