package valvadex.agent.k8s.controlplane.etcd;

/**
 * One row of /etcd-server-proposals-applied-total.
 */
public class EtcdServerProposalsAppliedTotal {
    private String instance;
    private double gauge;

    public String getInstance() {
        return instance;
    }

    public double getGauge() {
        return gauge;
    }
}
