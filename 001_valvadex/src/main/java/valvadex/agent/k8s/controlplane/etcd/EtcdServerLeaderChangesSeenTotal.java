package valvadex.agent.k8s.controlplane.etcd;

/**
 * One row of /etcd-server-leader-changes-seen-total.
 */
public class EtcdServerLeaderChangesSeenTotal {
    private String instance;
    private double counter;

    public String getInstance() {
        return instance;
    }

    public double getCounter() {
        return counter;
    }
}
