package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One row of /apiserver-audit-level-total.
 */
public class ApiserverAuditLevelTotal {
    private String level;
    private String instance;
    private double counter;

    public String getLevel() {
        return level;
    }

    public String getInstance() {
        return instance;
    }

    public double getCounter() {
        return counter;
    }
}
