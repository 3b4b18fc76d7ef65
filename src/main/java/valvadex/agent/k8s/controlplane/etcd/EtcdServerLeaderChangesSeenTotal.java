package valvadex.agent.k8s.controlplane.etcd;

import valvadex.agent.k8s.controlplane.CounterRow;

/**
 * One row of /etcd-server-leader-changes-seen-total.
 */
public class EtcdServerLeaderChangesSeenTotal extends CounterRow {
}
