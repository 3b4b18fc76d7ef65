package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One row of /go-threads.
 */
public class GoThreads {
    private String instance;
    private double gauge;

    public String getInstance() {
        return instance;
    }

    public double getGauge() {
        return gauge;
    }
}
