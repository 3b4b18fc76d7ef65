package valvadex.agent.k8s.controlplane.etcd;

/**
 * One row of /etcd-server-proposals-committed-total.
 */
public class EtcdServerProposalsCommittedTotal {
    private String instance;
    private double gauge;

    public String getInstance() {
        return instance;
    }

    public double getGauge() {
        return gauge;
    }
}
