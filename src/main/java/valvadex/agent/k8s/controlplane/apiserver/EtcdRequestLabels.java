package valvadex.agent.k8s.controlplane.apiserver;

import valvadex.agent.k8s.controlplane.InstanceRow;

/**
 * The labels shared by the etcd request duration histogram rows.
 */
public abstract class EtcdRequestLabels extends InstanceRow {
    private String operation;
    private String type;

    public String getOperation() {
        return operation;
    }

    public String getType() {
        return type;
    }
}
