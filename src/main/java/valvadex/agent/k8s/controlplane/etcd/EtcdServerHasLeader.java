package valvadex.agent.k8s.controlplane.etcd;

import valvadex.agent.k8s.controlplane.GaugeRow;

/**
 * One row of /etcd-server-has-leader.
 */
public class EtcdServerHasLeader extends GaugeRow {
}
