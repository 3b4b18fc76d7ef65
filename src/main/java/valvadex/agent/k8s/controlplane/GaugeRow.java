package valvadex.agent.k8s.controlplane;

/**
 * A row whose value arrives under the JSON key "gauge".
 */
public abstract class GaugeRow extends InstanceRow {
    private double gauge;

    public double getGauge() {
        return gauge;
    }
}
