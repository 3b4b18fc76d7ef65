package valvadex.agent.k8s.controlplane.apiserver;

import valvadex.agent.k8s.controlplane.CounterRow;

/**
 * One row of /apiserver-audit-level-total.
 */
public class ApiserverAuditLevelTotal extends CounterRow {
    private String level;

    public String getLevel() {
        return level;
    }
}
