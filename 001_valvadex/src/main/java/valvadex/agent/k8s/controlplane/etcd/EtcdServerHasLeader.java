package valvadex.agent.k8s.controlplane.etcd;

/**
 * One row of /etcd-server-has-leader.
 */
public class EtcdServerHasLeader {
    private String instance;
    private double gauge;

    public String getInstance() {
        return instance;
    }

    public double getGauge() {
        return gauge;
    }
}
