package valvadex.agent.k8s.controlplane;

/**
 * A row whose value arrives under the JSON key "counter".
 */
public abstract class CounterRow extends InstanceRow {
    private double counter;

    public double getCounter() {
        return counter;
    }
}
